/*
 * Shows the remaining time reported through RemainingTimeListener, wrapped in the
 * remaining_size_new string resource. It registers with the RemainingTimeNotifier singleton on
 * attach and unregisters on detach. setRemaining only stores the formatted text in a reused
 * runnable and posts it to a handler, so the setText call runs on the handler's looper thread and
 * not on the caller's.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import audiorec.com.gui.bussinessLogic.interfaces.RemainingTimeListener;
import audiorec.com.gui.bussinessLogic.managers.RemainingTimeNotifier;

import com.audioRec.R;

public class TotalRemainingDurationtextView extends TextView implements RemainingTimeListener {

    private Handler handler;
    private UpdateRunnable updater;

    public TotalRemainingDurationtextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public TotalRemainingDurationtextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public TotalRemainingDurationtextView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        // Handler() binds to the looper of the constructing thread, which is the UI thread when
        // the view is inflated.
        this.handler = new Handler();
        this.updater = new UpdateRunnable();
    }

    /**
     * Public so callers can stop updates before the view is detached; onDetachedFromWindow calls
     * it as well.
     */
    public void unregister() {
        RemainingTimeNotifier.getInstance().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RemainingTimeNotifier.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.unregister();
    }

    @Override
    public void setRemaining(String remaining) {
        // The runnable is reused, so if several values arrive before it runs, each queued run
        // shows the latest value.
        this.updater.setValue(getContext().getString(R.string.remaining_size_new, remaining));
        this.handler.post(this.updater);
    }

    //Updater
    private class UpdateRunnable implements Runnable {
        private String txt;

        public void setValue(String str) {
            this.txt = str;
        }

        @Override
        public void run() {
            TotalRemainingDurationtextView.this.setText(txt);
        }
    }

}
