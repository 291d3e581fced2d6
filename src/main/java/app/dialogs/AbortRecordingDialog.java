package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.audioRec.R;

import java.lang.ref.WeakReference;

import core.AppContext;
import preferences.AppPreferences;
import audiorec.com.gui.recorder.RecorderManager;

/**
 * <p>Dialog class that displays dialog to user asking to abort
 * possible running recording.</p>
 *
 */
public class AbortRecordingDialog extends BaseMessageDialog {

	/**
	 * The checkbox shows the inverse of the stored preference. A stored true means the dialog is
	 * shown, and a checked box means don't ask again.
	 */
	@Override
	protected AlertDialog.Builder createBuilder() {
		final AlertDialog.Builder mainDialogBuilder = super.createBuilder();

		final CheckBox dontAskAgain = new CheckBox(getActivity());
		dontAskAgain.setText(getString(R.string.dont_ask_again));
		dontAskAgain.setOnCheckedChangeListener(dontAskAgainListener);

		// Defaults to true, so the dialog asks until the user opts out.
		final boolean showDialog = AppPreferences.getInstance(getContext()).getBoolean(

				getString(R.string.show_confirmation_dialog_abort_key), true);

		// The listener is already attached, so this call can write the preference. It writes back
		// the value just read, so nothing changes.
		dontAskAgain.setChecked(!showDialog);
		mainDialogBuilder.setView(dontAskAgain);

		// Both buttons share one listener, which branches on the button clicked.
		mainDialogBuilder.setPositiveButton(getString(android.R.string.yes), confirmListener);
		mainDialogBuilder.setNegativeButton(getString(android.R.string.no), confirmListener);

		return mainDialogBuilder;
	}

	/**
	 * <p>Requests to abort recording by calling related method in {@link RecorderManager}.</p>
	 *
	 */
	private static class ConfirmClickListener implements DialogInterface.OnClickListener {

		WeakReference<AbortRecordingDialog> dialogRef;
		final AbortRecordingDialog dialog;

		public ConfirmClickListener(AbortRecordingDialog dialog) {
			super();
			dialogRef = new WeakReference<>(dialog);
			this.dialog = dialogRef.get();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only the positive button aborts; the negative button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				RecorderManager.getInstance().abortRecording();
			}
		}
	}

	/**
	 * <p>Stores users choice regarding asking to stop possible
	 * running recording again.</p>
	 *
	 */
	private static class DontAskAgainListener implements CompoundButton.OnCheckedChangeListener {

		WeakReference<AbortRecordingDialog> dialogRef;
		final AbortRecordingDialog dialog;

		public DontAskAgainListener(AbortRecordingDialog dialog) {
			super();
			dialogRef = new WeakReference<>(dialog);
			this.dialog = dialogRef.get();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Inverted: a checked box stores false, meaning the dialog is not shown again.
			AppPreferences.getInstance().putBoolean(dialog.getString(R.string.show_confirmation_dialog_abort_key), !isChecked);
		}
	}

	/**
	 * <p>Listener for the user's confirmation or cancellation of the dialog.</p>
	 */
	private DialogInterface.OnClickListener confirmListener = new ConfirmClickListener(this);

	/**
	 * <p>Instance of listener to listen for user's choice regarding asking
	 * to stop possible running recording again.</p>
	 */
	private DontAskAgainListener dontAskAgainListener = new DontAskAgainListener(this);

	/**
	 * <p>Creates new dialog instance to abort possible running recording.</p>
	 *
	 * @return {@link AbortRecordingDialog} dialog instance.
	 */
	public static AbortRecordingDialog newInstance() {
		// Texts are resolved now and kept in arguments under the keys BaseMessageDialog reads, so
		// they survive recreation.
		final AbortRecordingDialog dialog = new AbortRecordingDialog();
		final Bundle arguments = new Bundle();
		final String title = AppContext.context.getResources().getString(R.string.warning);
		final String body = AppContext.context.getResources().getString(R.string.abort_recording_dialog);
		arguments.putString("message_key", body);
		arguments.putString("title_key", title);
		dialog.setArguments(arguments);
		return dialog;
	}
}
