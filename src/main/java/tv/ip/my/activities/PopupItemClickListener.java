/*
 * Maps the popup choice from ItemOptionsListener back to the activity: rename and delete open
 * their dialogs, and resend restarts the stored item's upload.
 */
package tv.ip.my.activities;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final ItemOptionsListener itemOptions;

    public PopupItemClickListener(ItemOptionsListener itemOptions) {
        this.itemOptions = itemOptions;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids match those that ItemOptionsListener adds: 1 is rename, 2 delete, 3 resend; any
        // other id does nothing.
        switch (item.getItemId()) {
            case 1:
                MyMediaLibraryListActivity.showRenameDialog(itemOptions.adapter.activity, itemOptions.item);
                break;
            case 2:
                MyMediaLibraryListActivity.showDeleteDialog(itemOptions.adapter.activity, itemOptions.item);
                break;
            case 3:
                itemOptions.adapter.activity.uploadItem(itemOptions.item);
                break;
        }
        return false;
    }
}
