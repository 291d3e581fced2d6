/*
 * Asks the user whether to continue a given recording. newInstance stores the Recording as a
 * parcelable argument together with a title and a message formatted with the recording's name
 * without extension. createBuilder keeps the base title and message but swaps the positive button
 * for one that hands the stored Recording back, and adds a Cancel button.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;

import com.audioRec.R;

import core.AppContext;
import app.player.RecordingActionListener;
import app.recording3.Recording;

public class ContinueRecordingDialog extends BaseMessageDialog {

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
  }

  public static ContinueRecordingDialog newInstance(Recording recording) {
    ContinueRecordingDialog dialog = new ContinueRecordingDialog();
    Bundle arguments = new Bundle();
    String title = AppContext.context.getString(com.audioRec.R.string.continue_recording);
    // The recording's name without extension fills the placeholder in the continue_recording_body
    // string.
    String message = AppContext.context.getString(R.string.continue_recording_body, recording.getNameWithoutExtension());
    arguments.putParcelable("recording_key", recording);
    arguments.putString("title_key", title);
    arguments.putString("message_key", message);
    dialog.setArguments(arguments);
    return dialog;
  }

  @Override
  protected AlertDialog.Builder createBuilder() {
    final AlertDialog.Builder builder = super.createBuilder();

    // Only a parent fragment implementing RecordingActionListener is told (callers show the dialog
    // in their child fragment manager). Otherwise OK just closes.
    builder.setPositiveButton(getString(com.audioRec.R.string.ok), (dialog, which) -> {

      // Missing arguments or a missing recording make OK do nothing beyond the dialog closing on
      // its own.
      if (getArguments() != null) {
        if (getParentFragment() != null && getParentFragment() instanceof RecordingActionListener) {
          Recording recording = getArguments().getParcelable("recording_key");
          if (recording != null) {
            ((RecordingActionListener) getParentFragment()).onContinueRecording(recording);
          }
        }
      }
    });
    // A null listener makes Cancel simply close the dialog.
    builder.setNegativeButton(getString(android.R.string.cancel), null);
    return builder;
  }

}
