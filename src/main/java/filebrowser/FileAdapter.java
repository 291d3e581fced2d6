/*
 * Adapts a list of FileItem entries to a list view. Each row is inflated once and then reused
 * through convertView, filled with the item's name and a folder or file icon. setItems swaps in a
 * new list and tells the view to redraw. The adapter keeps the list reference it is given rather
 * than copying it.
 */
package filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.audioRec.R;

import java.util.ArrayList;

/**
 * Rows of the folder picker: an icon (folder or file) and the entry's name.
 */
class FileAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<FileItem> items;

    FileAdapter(Context context, ArrayList<FileItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    void setItems(ArrayList<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both its name and icon are overwritten below, so
        // nothing from the row's earlier item remains.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.file_explorer_item, parent, false);
        FileItem item = getItem(position);
        ((TextView) row.findViewById(R.id.file_name_textview)).setText(item.getName());
        ((ImageView) row.findViewById(R.id.file_icon_imageview)).setImageResource(
                item instanceof Folder ? R.drawable.ic_folder_f : R.drawable.ic_file_f);
        // instanceof gives Folder items the folder icon and every other FileItem the file icon.
        return row;
    }
}
