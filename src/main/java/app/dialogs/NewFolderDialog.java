/*
 * A dialog that asks for a folder name and hands it to the parent file explorer. It reuses the
 * rename layout, retitled and with its hint cleared. onCreate prepares the inflater, and
 * onCreateDialog wires the layout's own OK and cancel views, each of which closes the dialog
 * itself.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.audioRec.R;

import filebrowser.FileExplorerFragment;

public class NewFolderDialog extends BaseMessageDialog {

  /**
   * Set in onCreate and read only in onCreateDialog.
   */
  private LayoutInflater inflater;

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // onCreate runs before onCreateDialog, so the inflater is ready when the view is built.
    inflater = LayoutInflater.from(getContext());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Null root: the layout's own root layout params are not applied.
    View customView = inflater.inflate(R.layout.dialog_rename, null, false);
    EditText folderNameInput = customView.findViewById(R.id.rename_editText);
    TextView title = customView.findViewById(R.id.title_textView);
    title.setText(R.string.nnew);
    // Clears the rename layout's hint, leaving the field blank.
    folderNameInput.setHint("");
    TextView positiveButton = customView.findViewById(R.id.positive_button);
    positiveButton.setText(android.R.string.ok);

    // Buttons come from the custom layout, not the builder, so the dialog does not close itself.
    // Each handler must call dismiss.
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(customView).create();

    // The listener looks up the parent fragment when it is clicked, not when the dialog is built.
    customView.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismissed before createFolder runs, so the dialog closes even if creation throws.
        dialog.dismiss();
        // The parent must be a FileExplorerFragment. Any other parent throws ClassCastException,
        // and a null parent throws NullPointerException.
        FileExplorerFragment fileExplorerFragment = ((FileExplorerFragment) getParentFragment());
        // The text is passed as typed, including an empty string.
        fileExplorerFragment.createFolder(folderNameInput.getText().toString());
      }
    });

    customView.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel only closes the dialog; no folder is created.
        dialog.dismiss();
      }
    });

    return dialog;
  }


}
