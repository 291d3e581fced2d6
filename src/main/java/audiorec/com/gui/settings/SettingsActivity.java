/*
 * Settings screen that hosts SettingsFragment, applies the settings variant of the chosen theme
 * and turns errors into dialogs. It creates a SettingsPresenter before the base class's onCreate
 * and exposes it to the fragment through getSettingsPresenter. Errors arrive as local
 * "AUDIO_REC_ERRORS" broadcasts through ErrorReceiver, which calls onAudioRecError. That path and
 * showDialog post a message to SettingsHandler, which builds a MessageDialogFragment from the
 * message data and shows it. The receiver registered in onCreate is unregistered in onDestroy.
 */
package audiorec.com.gui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.R;

import java.lang.ref.WeakReference;

import app.audio.Analytics;

import app.errors.UserFacingException;

import receivers.AudioRecErrorListener;
import receivers.ErrorReceiver;

import app.drawer.PresenterActivity;

public class SettingsActivity extends PresenterActivity implements AudioRecErrorListener {

    /**
     * Created by the field initializer, so the handler uses the looper of the thread that
     * constructs the activity.
     */
    private Handler handler = new SettingsHandler(this);
    private ErrorReceiver errorReceiver;


    @Override
    public boolean showsHomeUp() {
        return true;
    }

    @Override
    public int getThemeResId(int themeId, boolean isDark) {
        // themeId 1 to 6 picks a colour variant and isDark picks its dark form; any other id
        // returns 0.
        switch (themeId){
            case 1: return isDark? R.style.AppTheme_Dark_NoActionBar_Settings : R.style.AppTheme_NoActionBar_Settings;
            case 2: return isDark? R.style.AppTheme_Dark_Green_NoActionBar_Settings : R.style.AppTheme_Green_NoActionBar_Settings;
            case 3: return isDark? R.style.AppTheme_Dark_Red_NoActionBar_Settings : R.style.AppTheme_Red_NoActionBar_Settings;
            case 4: return isDark? R.style.AppTheme_Dark_Yellow_NoActionBar_Settings : R.style.AppTheme_Yellow_NoActionBar_Settings;
            case 5: return isDark? R.style.AppTheme_Dark_Pink_NoActionBar_Settings : R.style.AppTheme_Pink_NoActionBar_Settings;
            case 6: return isDark? R.style.AppTheme_Dark_Gray_NoActionBar_Settings : R.style.AppTheme_Gray_NoActionBar_Settings;
        }
        return 0;
    }

    SettingsPresenter getSettingsPresenter(){
        // Casts the base class field back to the presenter assigned in onCreate.
        return (SettingsPresenter)super.presenter;
    }

    public void  showDialog(MessageDialogFragment.DialogType  type, String message){

        // The type travels as the enum's name string and is turned back with valueOf in
        // SettingsHandler, so both sides must use the same "DialogMODE" and "DialogMEssage" keys.
        Bundle dialogData = new Bundle();
        dialogData.putString("DialogMODE", String.valueOf(type));
        dialogData.putString("DialogMEssage",message);

        Message msg = new Message();
        // 1235 is the only what value SettingsHandler acts on; other messages are ignored.
        msg.what = 1235;
        msg.setData(dialogData);
        // Posting rather than showing directly means the dialog is shown on the handler's thread,
        // whatever thread called this.
        handler.sendMessage(msg);

    }

    @Override
    public void  onAudioRecError(  UserFacingException  ex){
        showDialog(  MessageDialogFragment.DialogType.DIALOG_INFO_ERROR , ex.getUserMessage());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so the presenter already exists while the base class's
        // onCreate runs.
        super.presenter = new SettingsPresenter( this , (( AudioRecApplication)getApplication()).billingManager );

        super.onCreate(savedInstanceState);

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.settings_layout);
        Toolbar myToolbar = findViewById(R.id.acb_toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //registering the error receiver
        errorReceiver = new ErrorReceiver();
        errorReceiver.setListener( this );
        LocalBroadcastManager.getInstance( getApplicationContext() ).registerReceiver( errorReceiver, new IntentFilter( "AUDIO_REC_ERRORS" ));

        Fragment settingsFragment = getFragmentManager().findFragmentById( R.id.container );
        // A SettingsFragment already in the container, as after recreation, is kept; the check
        // compares the exact class, so a subclass would be replaced.
        if ( settingsFragment == null || !settingsFragment.getClass().equals(SettingsFragment.class) ){
            SettingsFragment fragment = new SettingsFragment();
            // The fragment reads this intent in its own onCreate to open a requested page, so it
            // is set before the transaction commits.
            fragment.setLaunchIntent( getIntent() );
            getFragmentManager().beginTransaction().replace(R.id.container, fragment ).commit();
        }
    }

    /**
     * Type and message travel in the arguments, so each dialog keeps its own when it is restored.
     */
    public static class MessageDialogFragment extends DialogFragment {


        private static void  dismissInfoDialog(DialogInterface dialog, int which){
            dialog.dismiss();
        }

        private static void  dismissErrorDialog(DialogInterface dialog, int which){
            dialog.dismiss();
        }

        /**
         * Here the type is stored as a Serializable enum, unlike the name string used in
         * showDialog's message.
         */
        static MessageDialogFragment newInstance( DialogType type , String message  ){
            MessageDialogFragment frag = new MessageDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable("DialogMODE", type);
            args.putString("DialogMEssage", message);
            frag.setArguments(args);
            return frag;
        }

        enum DialogType{
            DIALOG_ID_INFO,
            DIALOG_INFO_ERROR
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogType dialogType = (DialogType) requireArguments().getSerializable("DialogMODE");
            String message = requireArguments().getString("DialogMEssage");
            // Each type gets its own title resource together with the given message and one OK
            // button; a type matching neither case falls through to the base dialog.
            switch (dialogType){
                case DIALOG_ID_INFO:
                    return new AlertDialog.Builder( getActivity() )
                            .setTitle( getString(R.string.warning ) )
                            .setMessage(message)
                            .setPositiveButton( getString(R.string.ok),
                                    (dialog, which) -> dismissInfoDialog( dialog, which )).create();
                case  DIALOG_INFO_ERROR:
                    return new AlertDialog.Builder( getActivity() )
                            .setTitle( getString(R.string.error ) )
                            .setMessage(message)
                            .setPositiveButton( getString(R.string.ok),
                                    (dialog, which) -> dismissErrorDialog( dialog, which )).create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    private static class SettingsHandler extends Handler {


        WeakReference<SettingsActivity> activityRef ;

        final SettingsActivity activity;


        /**
         * The activity field holds the object read from the weak reference at construction, and
         * handleMessage uses that field.
         */
        SettingsHandler(SettingsActivity  activity){
            activityRef = new WeakReference<>(activity);
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1235){
                Bundle data = msg.getData();
                if ( data != null ){
                    String typeName = data.getString("DialogMODE");
                    String message = data.getString("DialogMEssage");
                    DialogFragment dialog;
                    // valueOf throws if the name matches no DialogType constant.
                    MessageDialogFragment.DialogType type = MessageDialogFragment.DialogType.valueOf(typeName);
                    dialog = MessageDialogFragment.newInstance(type, message );
                    try {
                        // show throws when the activity's state has already been saved; the
                        // exception is printed and the dialog is dropped.
                        dialog.show( activity.getSupportFragmentManager(), "dialog");
                    }
                    catch ( Exception ex ){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate and detaches the listener from the receiver.
        LocalBroadcastManager.getInstance( getApplicationContext() ).unregisterReceiver(errorReceiver);
        errorReceiver.removeListener();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The toolbar up arrow closes the activity, and super still runs afterwards.
            case android.R.id.home: finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen to analytics each time the activity starts.
        Analytics.trackScreen("SettingsActivity");
    }
}
