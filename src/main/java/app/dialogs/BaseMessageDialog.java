/*
 * Builds a plain alert dialog whose title and message come from the setter fields or, when those
 * are empty, from the "title_key" and "message_key" fragment arguments. onCreateDialog only calls
 * createBuilder, which subclasses override to add views or buttons, and createBuilder asks
 * createPositiveListener for the positive button's action, which subclasses override to change the
 * click handling. The nested interface and enum let a parent fragment tell apart which dialog
 * reported a click.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import core.AppContext;

public class BaseMessageDialog extends DialogFragment {

	protected String titleText;
	protected String messageText;
	/**
	 * Read through AppContext.context when the instance is constructed, so that context must be
	 * set before any dialog of this family is created; a restored saved state replaces this
	 * default.
	 */
	protected String positiveButtonText = AppContext.context.getString(android.R.string.ok);

	public static BaseMessageDialog createMessageDialog(String title, String message) {
		final BaseMessageDialog dialog = new BaseMessageDialog();
		final Bundle arguments = new Bundle();
		arguments.putString("message_key", message);
		arguments.putString("title_key", title);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The setters' values live in fields, so they are saved and restored across recreation.
		if (savedInstanceState != null) {
			titleText = savedInstanceState.getString("title_text");
			messageText = savedInstanceState.getString("message_text");
			positiveButtonText = savedInstanceState.getString("positive_button_text");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title_text", titleText);
		outState.putString("message_text", messageText);
		outState.putString("positive_button_text", positiveButtonText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createBuilder().create();
	}

	/**
	 * The default action only dismisses; CallbackDialog overrides this to also report the click.
	 */
	protected DialogInterface.OnClickListener createPositiveListener() {
		return ((DialogInterface dialog, int which) ->
				dismissDialog(dialog, which));
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Fields win over arguments: an argument fills a field only when that field is null or "", and
	 * the resolved value is written back so onSaveInstanceState keeps it. Example: after
	 * setTitleText("A") with title_key "B", the title is "A"; with setTitleText("") it becomes
	 * "B".
	 */
	protected AlertDialog.Builder createBuilder() {

		final AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
		BaseBundle arguments = getArguments();

		if (TextUtils.isEmpty(titleText) && arguments != null) {
			titleText = arguments.getString("title_key");
		}

		if (TextUtils.isEmpty(messageText) && arguments != null) {
			messageText = arguments.getString("message_key");
		}

		// A null title or message leaves that part out of the dialog instead of showing empty
		// text.
		if (titleText != null) {
			result.setTitle(titleText);
		}

		if (messageText != null) {
			result.setMessage(messageText);
		}

		// Subclasses that call super and then setPositiveButton replace this button on the
		// builder.
		result.setPositiveButton(positiveButtonText, createPositiveListener());
		return result;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}


	/**
	 * <p>Interface to be implemented by class that will
	 * be receiving the result from the dialog.</p>
	 *
	 */
	public interface DialogResultListener {

		/**
		 * <p>Method called when a dialog button is clicked.</p>
		 *
		 * @param dialog   Dialog instance from which this was called.
		 * @param which    The clicked button.
		 * @param dialogId Identifier of the dialog.
		 */
		void onDialogResult(DialogInterface dialog, int which, DialogIdentifier.DialogId dialogId);
	}


	public static class DialogIdentifier {
		private DialogId dialogId;

		public DialogIdentifier(DialogId dialogId) {
			this.dialogId = dialogId;
		}

		@Override
		public String toString() {
			// String concatenation turns a null id into the text "null" rather than throwing.
			return "" + dialogId;
		}

		public enum DialogId {
			DIALOG_ID_REGULAR,
			DIALOG_ID_ERROR,
			DIALOG_ID_WHATS_NEW,
			DIALOG_ID_ABORT,
			DIALOG_ID_RATING,
			DIALOG_ID_PERMISSIONS_EXPLANATION,
			DIALOG_ID_PERMISSIONS_DENIED
		}
	}
}
