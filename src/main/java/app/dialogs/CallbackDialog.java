/*
 * Message dialog whose positive button, besides closing, passes the click and a dialog id to the
 * parent fragment when that fragment implements DialogResultListener. The id defaults to
 * DIALOG_ID_REGULAR, is set by newInstance or setDialogId, and is kept across recreation through
 * saved state.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * <p>Dialog that reports its positive button click to a parent fragment
 * implementing {@link DialogResultListener}.</p>
 *
 */
public class CallbackDialog extends BaseMessageDialog {

	protected DialogIdentifier.DialogId dialogId = DialogIdentifier.DialogId.DIALOG_ID_REGULAR;

	/**
	 * No arguments are set here, so title and message must come through the base setters.
	 */
	public static CallbackDialog newInstance(DialogIdentifier.DialogId dialogId) {
		final CallbackDialog dialog = new CallbackDialog();
		// Stored in a field, not arguments; onSaveInstanceState carries it across recreation.
		dialog.dialogId = dialogId;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dialogId = (DialogIdentifier.DialogId) savedInstanceState.getSerializable("dialog_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("dialog_id", dialogId);
		super.onSaveInstanceState(outState);
	}

	public void setDialogId(DialogIdentifier.DialogId dialogId) {
		this.dialogId = dialogId;
	}

	/**
	 * Dismisses first, then reports; a dialog with no parent fragment, or one not implementing the
	 * listener, only closes.
	 */
	private void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof DialogResultListener) {
			((DialogResultListener) parentFragment).onDialogResult(dialog, which, dialogId);
		}
	}

	@Override
	protected DialogInterface.OnClickListener createPositiveListener() {
		return ((DialogInterface dialog, int which) -> dismissDialog(dialog, which));
	}
}
