/*
 * Warns about the external SD card using title and message from the fragment arguments.
 * onCreateDialog builds on the base createBuilder, then sets Cancel to close and replaces the base
 * OK button with Change. Change closes the dialog and opens ARFileExplorerActivity, passing the
 * SHOW_MOVE_FILES_DIALOG extra as false.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.audioRec.R;

import core.AppContext;
import audiorec.com.gui.recordings.fileExplorer.ARFileExplorerActivity;

public class ExtSdCardWarningDialog extends BaseMessageDialog {

	public ExtSdCardWarningDialog() {
		super();
	}

	public static ExtSdCardWarningDialog createExtSdWarning() {
		ExtSdCardWarningDialog dialog = new ExtSdCardWarningDialog();
		Bundle arguments = new Bundle();
		String message = AppContext.context.getString(R.string.ext_sd_card_warning);
		String title = AppContext.context.getString(R.string.warning);
		arguments.putString("message_key", message);
		arguments.putString("title_key", title);
		dialog.setArguments(arguments);
		return dialog;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The base builder supplies title, message and an OK button; the setPositiveButton call
		// below overrides that OK.
		AlertDialog.Builder builder = createBuilder();
		builder.setNegativeButton(getString(android.R.string.cancel), ((dialog, which) -> dismissClick(dialog, which)));
		builder.setPositiveButton(getString(R.string.change), ((dialog, which) -> onChangeClicked(dialog, which)));
		return builder.create();
	}


	private static void dismissClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void onChangeClicked(DialogInterface dialog, int whichButton) {
		dialog.dismiss();

		final Intent intent = new Intent(getActivity(), ARFileExplorerActivity.class);
		intent.putExtra("SHOW_MOVE_FILES_DIALOG", false);
		startActivity(intent);
	}
}
