/*
 * When a search fails, stops both progress indicators, clears the shown list and shows the
 * empty-search view, so a failure looks like no matches; any exception is ignored.
 */
package chat.fragment;

import android.view.View;

public class SearchErrorTask implements Runnable {

    public final SearchCallback callback;

    public SearchErrorTask(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
	        callback.fragment.swipeRefresh.setRefreshing(false);
	        callback.fragment.bottomProgress.setVisibility(View.GONE);
	        callback.fragment.emptySearchListView.setVisibility(View.VISIBLE);
	        callback.fragment.classes.clear();
	        callback.fragment.classesAdapter.notifyDataSetChanged();
        } catch (Exception ignored) { }
    }
}
