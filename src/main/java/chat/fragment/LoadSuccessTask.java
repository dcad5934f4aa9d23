/*
 * Applies a loaded room-list page on the main thread: page 0 refills app.roomCache and later pages
 * append to it. The fragment's list is then set to the cache's rooms and checked for the end of
 * the list. The end flag is stored as the ROOM_CACHE_IS_COMPLETE setting, fromCache is cleared,
 * and the list views are refreshed.
 */
package chat.fragment;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.ChatDatabase;
import app.media.AppLog;

public class LoadSuccessTask implements Runnable {

    public final LoadCallback callback;
    public final JSONObject json;

    public LoadSuccessTask(LoadCallback callback, JSONObject json) {
        this.callback = callback;
        this.json = json;
    }

    @Override
    public void run() {
        AppLog.logDebug("ClassesListFragment", "loadClasses: onSuccess: page: " + callback.page);

        try {
            if (callback.page == 0) {
                callback.fragment.app.roomCache.fillData(json, false);
            } else {
	            callback.fragment.app.roomCache.appendRooms(json);
            }
        } catch (JSONException e) {}

        callback.fragment.classes = callback.fragment.app.roomCache.getRooms();
        // Example: after page 2 with 130 rooms, 150 > 130 marks the end; with exactly 100 rooms
        // after page 1, 100 > 100 is false, so one more page is requested.
        if (((callback.page + 1) * 50) > callback.fragment.classes.size()) { //last page
            callback.fragment.lastPage = true;
        }
        
	    ChatDatabase.instance.setBoolSetting("ROOM_CACHE_IS_COMPLETE", callback.fragment.lastPage);
	    callback.fragment.fromCache = false;
        callback.fragment.onClassesLoaded();
        // The empty-list view is only hidden here, never shown again.
        if(!callback.fragment.classes.isEmpty()) {
	        callback.fragment.emptyListView.setVisibility(View.GONE);
        }
        callback.fragment.classesAdapter.notifyDataSetChanged();
        callback.fragment.swipeRefresh.setRefreshing(false);
        callback.fragment.bottomProgress.setVisibility(View.GONE);
    }
}
