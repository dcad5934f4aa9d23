/*
 * Opens a popup menu for one library row with rename and delete, plus resend when that item's
 * upload failed; PopupItemClickListener handles the chosen entry.
 */
package tv.ip.my.activities;

import android.view.View;
import android.widget.PopupMenu;

import app.channel.model.MediaUploadItem;

import tv.ip.school.box.R;

public class ItemOptionsListener implements View.OnClickListener {

    public final MyMediaLibraryListActivity.MediaAdapter adapter;
    public final MediaUploadItem item;

    public ItemOptionsListener(MyMediaLibraryListActivity.MediaAdapter adapter, MediaUploadItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        final PopupMenu popupMenu = new PopupMenu(adapter.activity, v);
        popupMenu.setOnMenuItemClickListener(new PopupItemClickListener(this));
        // Resend gets id 3 and order 0, so it sorts above rename (id 1) and delete (id 2), which
        // both have order 1.
        if (item.state == MediaUploadItem.UploadState.UPLOAD_FAILED) {
            popupMenu.getMenu().add(0, 3, 0, R.string.resend_item);
        }
        popupMenu.getMenu().add(0, 1, 1, R.string.rename);
        popupMenu.getMenu().add(0, 2, 1, R.string.delete_library_item);
        popupMenu.show();
    }
}
