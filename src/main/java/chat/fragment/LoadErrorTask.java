/*
 * After a failed page load, stops the pull spinner and hides the bottom progress bar on the main
 * thread, ignoring any exception from the fragment's views.
 */
package chat.fragment;

import android.view.View;

public class LoadErrorTask implements Runnable {

    public final LoadCallback callback;

    public LoadErrorTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.fragment.swipeRefresh.setRefreshing(false);
            callback.fragment.bottomProgress.setVisibility(View.GONE);
        } catch (Exception ignored) { }
    }
}
