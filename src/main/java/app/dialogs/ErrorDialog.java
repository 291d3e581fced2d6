/*
 * Shows an error with Cancel and Report buttons, where Report closes the dialog and starts a
 * ProblemReportTask for the current activity. The message travels through a static field shared by
 * every instance, so each newInstance call replaces it for all ErrorDialogs, and it is not written
 * to saved state.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.audioRec.R;

import app.recording.ui.ProblemReportTask;

public class ErrorDialog extends BaseMessageDialog {

	private static String errorMessage;

	public static ErrorDialog newInstance(String errorMessage) {
		ErrorDialog.errorMessage = errorMessage;
		return new ErrorDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.error));

		// A null or empty message leaves only the title.
		if (errorMessage != null && !"".equals(errorMessage)) {
			builder.setMessage(errorMessage);
		}

		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Runs after dismissing, using the activity the fragment is still attached to at
				// click time.
				new ProblemReportTask("problem report", getActivity()).execute();
			}
		});

		return builder.create();
	}
}
