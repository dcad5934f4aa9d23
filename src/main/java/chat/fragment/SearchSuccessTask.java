/*
 * Puts one page of server search results into the fragment's list on the main thread, clearing it
 * first for page 0. Each array entry becomes a ChannelInfo. It then sets the empty-search view,
 * checks for the last page and refreshes the views.
 */
package chat.fragment;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import app.channel.model.ChannelInfo;

public class SearchSuccessTask implements Runnable {

    public final SearchCallback callback;
    public final JSONArray array;

    public SearchSuccessTask(SearchCallback callback, JSONArray array) {
        this.callback = callback;
        this.array = array;
    }

    @Override
    public void run() {
        if (callback.page == 0) {
            // Page 0 starts fresh so results of a new query do not mix with earlier ones; later
            // pages append.
            callback.fragment.classes.clear();
        }
        if (array.length() > 0) {
	        for (int i = 0; i < array.length(); i++) {
		        try {
			        ChannelInfo classInfo = new ChannelInfo(array.getJSONObject(i));
			        callback.fragment.classes.add(classInfo);
		        } catch (JSONException e) {
			        e.printStackTrace();
		        }
	        }
	        callback.fragment.emptySearchListView.setVisibility(View.GONE);
        } else {
	        // An empty later page also shows the empty-search view, even though earlier results
	        // stay listed.
	        callback.fragment.emptySearchListView.setVisibility(View.VISIBLE);
        }
        // Same end test as room loading, counted against the search results in classes: page 0
        // with 30 hits gives 50 > 30, so no further search pages are requested.
        if (((callback.page + 1) * 50) > callback.fragment.classes.size()) { //last page
	        callback.fragment.lastSearchPage = true;
        }
	    callback.fragment.classesAdapter.notifyDataSetChanged();
	    callback.fragment.swipeRefresh.setRefreshing(false);
	    callback.fragment.bottomProgress.setVisibility(View.GONE);
        callback.fragment.onClassesLoaded(); //calls on UI Thread!!!
    }
}
