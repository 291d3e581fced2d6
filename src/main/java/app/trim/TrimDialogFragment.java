/*
 * Shows a non-cancelable dialog that runs a trim through the TrimManager singleton and displays
 * its progress, error or success. A TrimProgressListener receives the trim callbacks and posts
 * messages to a ProgressHandler on the main looper, which updates the views; onDestroy detaches
 * both from the fragment. The outcome, the overwrite question and the progress throttle are saved
 * in the instance state. A recreated dialog therefore reattaches to a running trim or shows its
 * outcome again instead of starting another.
 */
package app.trim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.audioRec.R;

import app.audio.Analytics;
import app.audio.files.RecordingsStore;
import app.dialogs.BaseMessageDialog;
import recording.AnalyticsEvent;
import app.recording.ui.ProblemReportTask;
import app.recording.ui.TrimListener;
import recordpath.PathProviderHolder;
import preferences.AppPreferences;

import java.io.File;

public class TrimDialogFragment extends BaseMessageDialog {
    
    /**
     * Read from the "trim_info" argument; its path is the target checked for overwriting and the
     * file updated in RecordingsStore on success.
     */
    private TrimInfo          trimInfo;
    
    /**
     * Taken in onCreate, which runs before onCreateDialog inflates the view with it.
     */
    private LayoutInflater    inflater;
    
    private TextView          negativeButton;
    private TextView          positiveButton;
    private TextView          statusText;
    private TextView          overwriteText;
    private TextView          progressText;
    private TextView          titleView;
    private ViewGroup         buttonsLayout;
    
    private ProgressBar       progressBar;
    
    /**
     * Time in milliseconds of the last progress message sent, used to limit updates to about one
     * per second.
     */
    private long              lastProgressUpdate;
    
    // The outcome shown, as its handler code (3 error, 4 success), and whether the overwrite
    // question is shown; both are saved, so a recreated dialog shows them again.
    private int               trimResult;
    private boolean           asking;
    
    private ProgressHandler   progressHandler;
    
    // Reads the trim info and reattaches to a trim that is still running after recreation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps do not close it; only the buttons dismiss it.
        setCancelable(false);
        // Bound to the main looper so listener callbacks from any thread reach the views on the UI
        // thread.
        progressHandler = new ProgressHandler(Looper.getMainLooper(), this);
        inflater        = LayoutInflater.from(getContext());
        Bundle bundle   = this.getArguments();
        if (bundle != null) {
            trimInfo    = bundle.getParcelable("trim_info");
        }
        
        if (savedInstanceState != null) {
            // A running trim is given a listener for this new instance; a finished one is shown
            // again from trimResult in onCreateDialog.
            if (TrimManager.getInstance().isRunning()) {
                TrimManager.getInstance().setListener(new TrimProgressListener());
            }
            // The "last_prorgess_update" key must stay identical to the one in onSaveInstanceState, so throttling
            // continues across recreation.
            lastProgressUpdate     = savedInstanceState.getLong("last_prorgess_update");
            trimResult             = savedInstanceState.getInt("trim_result");
        }
    }

    // Detaches the trim listener and the handler from this fragment
    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the manager's listener cleared and the handler detached, later callbacks and
        // already queued messages have no fragment to update.
        TrimManager.getInstance().setListener(null);
        progressHandler.detach();
    }

    // Keeps the progress state for recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null bundle is replaced with a fresh one so the puts below have a target.
        if (outState == null) {
            outState            = new Bundle();
        }
        outState.putLong  ("last_prorgess_update", lastProgressUpdate);
        outState.putString("status_text", statusText.getText().toString());
        outState.putInt   ("trim_result", trimResult);
        outState.putBoolean("asking", asking);
        super   .onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        // Inflated without a parent because the AlertDialog hosts the view.
        View                view    = inflater.inflate(R.layout.dialog_trim_view, null, false);
        
        builder.setView(view);
        
        negativeButton = view.findViewById(R.id.negative_button);
        positiveButton = view.findViewById(R.id.positive_button);
        progressBar    = view.findViewById(R.id.progress_bar);
        progressText   = view.findViewById(R.id.progress_textView);
        statusText     = view.findViewById(R.id.status_textView);
        overwriteText  = view.findViewById(R.id.overwrite_textView); 
        titleView      = view.findViewById(R.id.title_textView);
        buttonsLayout  = view.findViewById(R.id.buttons_layout);
        
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancels the manager's trim before dismissing; after success this listener is
                // replaced with an OK action.
                TrimManager.getInstance().cancel();
                dismiss();
            }
        });
        
        // After recreation an outcome already shown is shown again, without repeating what it did;
        // during a trim only the status text is restored and no new trim starts. Otherwise, and
        // when recreated while asking, an existing target asks before overwriting, and a missing
        // one starts at once. A fresh creation requires "trim_info" in the arguments.
        if (trimResult != 0) {
            // An arg1 of 1 marks a replay, so the handler skips the analytics event and the
            // RecordingsStore update that a first result triggers.
            progressHandler.obtainMessage(trimResult, 1, 0).sendToTarget();
        } else if (savedInstanceState != null && !savedInstanceState.getBoolean("asking")) {
            statusText.setText(savedInstanceState.getString("status_text", getString(R.string.trimming_file)));
        } else if (PathProviderHolder.getInstance().fileExists(getContext(), trimInfo.path)) {
                asking = true;
                positiveButton .setVisibility  (View.VISIBLE                             );
                statusText     .setVisibility  (View.GONE                                );
                progressBar    .setVisibility  (View.GONE                                );
                progressText   .setVisibility  (View.GONE                                );
                overwriteText  .setVisibility  (View.VISIBLE                             );
                
                overwriteText.setText(getString(R.string.file_overwrite, new File(trimInfo.path).getName()));
                
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        
                        asking = false;
                        positiveButton .setVisibility  (View.GONE                                );
                        overwriteText  .setVisibility  (View.GONE                                );
                        statusText     .setVisibility  (View.VISIBLE                             );
                        progressBar    .setVisibility  (View.VISIBLE                             );
                        progressText   .setVisibility  (View.VISIBLE                             );
                        
                        // The trim starts only after the user confirms; the negative button
                        // instead cancels and dismisses.
                        TrimManager.getInstance().startTrim(trimInfo, new TrimProgressListener());
                    }
                });
            } else {
                TrimManager.getInstance().startTrim(trimInfo, new TrimProgressListener());
            }
        return builder.create();
    }
    
    /**
     * A static class with detach() so queued messages never hold the fragment past onDestroy. It runs on
     * the main looper, so views are touched on the UI thread.
     */
    private static class ProgressHandler extends Handler {
        
        /**
         * Cleared by detach(); every message is dropped while it is null.
         */
        private TrimDialogFragment trimFragment;
        
        public ProgressHandler(Looper looper, TrimDialogFragment trimDialogFragment) {
            super(looper);
            this.trimFragment = trimDialogFragment;
        }
        
        public void detach() {
            this.trimFragment = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (trimFragment == null) return;
            // Code 1 carries the percent as a Double in obj, 3 is an error and 4 a success, with
            // arg1 separating a replay from a live result; any other code goes to the base
            // Handler.
            switch (msg.what) {
                case 1: { // Progress update
                    double percent = (double)msg.obj;
                    // The percent is truncated to an int, so 99.9 shows as 99%.
                    trimFragment.progressBar    .setProgress(  (int)percent);
                    trimFragment.progressText   .setText    (  (int)percent+"%");
                    break;
                }
                case 3: { // Error; arg1 is 1 when shown again after recreation
                    trimFragment.trimResult = 3;
                    trimFragment.progressBar    .setProgress   (0                                );
                    trimFragment.progressText   .setText       ("0%"                      );
                    trimFragment.statusText     .setText       (R.string.trimming_file_error     );
                    
                    Drawable errorDrawable = ContextCompat.getDrawable(trimFragment.getContext(), R.drawable.ic_advanced);
                    // The tint is applied only when Analytics.isSdkAtLeast passes for LOLLIPOP;
                    // otherwise the drawable is shown untinted.
                    if (Analytics.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP)) {
                        errorDrawable.setTint(ContextCompat.getColor(trimFragment.getContext(), R.color.accent));
                    }
                    trimFragment.statusText.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
                    
                    trimFragment.negativeButton .setVisibility (View.VISIBLE                      );
                    trimFragment.positiveButton .setVisibility (View.VISIBLE                      );
                    trimFragment.positiveButton                .setText           (R.string.report);
                    trimFragment.progressBar    .setVisibility (View.GONE                         );
                    trimFragment.progressText   .setVisibility (View.GONE                         );
                    
                    trimFragment.positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                           // Dismisses first, then runs a ProblemReportTask with the hosting
                           // activity.
                           trimFragment.dismiss(); 
                           new ProblemReportTask("trim problem report", trimFragment.getActivity()).execute();
                        }
                    });
                    // The error event is logged only for a live error, not for a replay after
                    // recreation.
                    if (msg.arg1 == 0) {
                        Analytics.logEvent(new AnalyticsEvent("error", "normal", "error_trimming"));
                    }
                    break;
                }
                case 4: { // Success
                    trimFragment.onTrimSucceeded(msg.arg1 == 0);
                    break;
                }
                default: super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Marks the file as updated in RecordingsStore, unless the outcome is only shown again. OK
     * closes the dialog and finishes the hosting activity when there is one.
     */
    private void onTrimSucceeded(boolean fresh) {
        // trimResult is set first, so a save after this point shows the success again.
        trimResult = 4;
        progressBar.setProgress(100);
        progressText.setText("100%");
        if (fresh) {
            RecordingsStore.getInstance().updateFile(trimInfo.path, true, false);
        }
        negativeButton.setText(android.R.string.ok);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        });
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        overwriteText.setVisibility(View.VISIBLE);
        overwriteText.setText(R.string.trim_succesful);
        negativeButton.setText(android.R.string.ok);
        titleView.setText(R.string.congratulations);
        // The first success stores IS_USING_TRIM and logs the trim feature event; later successes
        // skip both.
        if (!AppPreferences.getInstance()
                .getBoolean("IS_USING_TRIM", false)) {
            AppPreferences.getInstance().putBoolean("IS_USING_TRIM",  true);
            Analytics.logEvent(new AnalyticsEvent("feature", "trim"));
        }
    }
    
    /**
     * Each callback posts only while the fragment is added and not being removed, so a closing
     * dialog gets no new messages.
     */
    private class TrimProgressListener implements TrimListener {

        @Override
        public void onError() {
            if (isAdded()) {
                if (!isRemoving()) {
                    progressHandler.obtainMessage(3).sendToTarget();
                }
            }
        }

        @Override
        public void onProgress(double percent) {
            if (isAdded()) {
                if (!isRemoving()) {
                    long now = System.currentTimeMillis();
                    // lastProgressUpdate starts at 0, so the first update passes; after one sent
                    // at 5000 ms, one at 6000 is dropped and one at 6001 is sent.
                    if ((now - lastProgressUpdate) > 1000) { // Send updates only one per second
                        lastProgressUpdate = now;
                        progressHandler.obtainMessage(1, percent).sendToTarget();
                    }
                }
            }
        }

        @Override
        public void onFinished() {
            if (isAdded()) {
                if (!isRemoving()) {
                    progressHandler.obtainMessage(4).sendToTarget();
                }
            }
        }

        @Override
        public void onCancel() {
            if (isAdded()) {
                if (!isRemoving()) {
                    // Code 2 has no case in the handler and goes to Handler's default handling.
                    progressHandler.obtainMessage(2).sendToTarget();
                }
            }
        }
    }
}
