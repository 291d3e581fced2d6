/*
 * Confirms deletion of a list of recordings. The dialog is built wholly in onCreateDialog, so the
 * base createBuilder, its title and message arguments and the setters have no effect here. The
 * list lives in a field set by newInstance and is saved as a parcelable list, then read back in
 * onCreateDialog after recreation. One click listener serves both buttons and deletes only on the
 * positive one, and the body is an HTML text view listing each non-null recording's file name.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.audioRec.R;

import java.util.ArrayList;

import app.audio.Analytics;
import app.audio.files.RecordingsStore;
import app.recording3.Recording;

public class DeleteRecordingsDialog extends BaseMessageDialog {

	/**
	 * Must be set by newInstance or restored state before the dialog is built, since both the body
	 * loop and the delete click read it.
	 */
	private ArrayList<Recording> recordings;

	public static DeleteRecordingsDialog newInstance(ArrayList<Recording> recordings) {
		final DeleteRecordingsDialog dialog = new DeleteRecordingsDialog();
		dialog.recordings = recordings;
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("recordings_to_delete", recordings);
		super.onSaveInstanceState(outState);
	}

	/**
	 * <p>Deletes the selected recordings when the user confirms.</p>
	 */
	private class DeleteClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Copies the list, in order, into an array sized to it and passes it with the
				// current activity to the store.
				final Recording[] recordingsToDelete = recordings.toArray(new Recording[recordings.size()]);
				RecordingsStore.getInstance().deleteRecordings(getActivity(), recordingsToDelete);
			}

			// Reached for both buttons, so the dialog closes after any deletion has been
			// requested.
			dialog.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A recreated fragment comes back through the no-argument constructor without the field,
		// so the list is reloaded from saved state here.
		if (savedInstanceState != null) {
			recordings = savedInstanceState.getParcelableArrayList("recordings_to_delete");
		}

		final DeleteClickListener onDeleteClickListener = new DeleteClickListener();

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(getString(R.string.ok), onDeleteClickListener)
				.setNegativeButton(getString(android.R.string.cancel), onDeleteClickListener);

		final TextView textView = new TextView(getContext());
		// Padding of 25 at the sides and 15 on top goes through Analytics.dpToPx, and the casts
		// below drop any fraction; the bottom stays 0.
		final float horizontalPadding = Analytics.dpToPx(25f, getContext());
		final float verticalPadding = Analytics.dpToPx(15f, getContext());

		textView.setPadding((int) horizontalPadding, (int) verticalPadding, (int) horizontalPadding, 0);

		builder.setTitle(getString(R.string.delete_recordings));

		final String filesToDeleteList = getString(R.string.delete_recording_confirmation) + "<br/>";
		final StringBuilder stringBuilder = new StringBuilder(filesToDeleteList);

		for (Recording recording : recordings) {

			if (recording == null) {
				continue;
			}

			// htmlEncode makes markup characters in a name show as text, e.g. "a<b.mp3" becomes
			// "a&lt;b.mp3"; String.valueOf turns a null name into "null".
			stringBuilder.
					append("<font color=#2196F3>").
					append(TextUtils.htmlEncode(String.valueOf(recording.getFileName()))).
					append("</font>").
					append("<br/>");
		}

		final String converted = stringBuilder.toString();
		// Html.fromHtml turns the br tags into line breaks and applies the font colour.
		textView.setText(Html.fromHtml(converted));
		builder.setView(textView);
		return builder.create();
	}
}
