/*
 * Scrolls the media library list to its last item by selecting position count minus one.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaListScrollRunnable implements Runnable {
    
    public final MyMediaLibraryListActivity activity;
    
    public MediaListScrollRunnable(MyMediaLibraryListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // If the adapter is empty, the position passed is -1.
        activity.listView.setSelection(activity.adapter.getCount() - 1);
    }
}
