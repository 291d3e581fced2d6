/*
 * Text view that shows the remaining-time estimate. It listens to RemainingTimeNotifier while
 * attached and applies each new text through a Handler, so setText runs on the handler's thread
 * whichever thread reports the change. One RemainingTextUpdater instance holds the latest text and
 * is the only runnable ever posted, which lets detach cancel a pending update with
 * removeCallbacks.
 */
package audiorec.com.gui.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.audioRec.R

import listeners.RemainingTimeListener

import storage.RemainingTimeNotifier

class TotalRemainingDurationTextView(context: Context, attrs: AttributeSet) :
    AppCompatTextView(context, attrs), RemainingTimeListener {

    /**
     * Bound to the looper of the thread that constructs the view.
     */
    private val handler = Handler()
    private val textUpdater = RemainingTextUpdater()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            RemainingTimeNotifier.getInstance(context).addListener(this)
        }
    }

    override fun onRemainingTimeChanged(remainingTime: String) {
        if (textUpdater.getText() == remainingTime) return
        textUpdater.setText(context.getString(R.string.remaining_size_new, remainingTime))

        //apply the text on the handler's thread
        handler.post(textUpdater)
    }

    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            handler.removeCallbacks(textUpdater)
            RemainingTimeNotifier.getInstance(context).removeListener(this)
        }
        super.onDetachedFromWindow()
    }

    private inner class RemainingTextUpdater : Runnable {
        private var text = ""
        override fun run() {
            this@TotalRemainingDurationTextView.setText(text)
        }

        fun getText(): String {
            return text
        }

        fun setText(value: String) {
            this.text = value
        }
    }
}
