/*
 * Fills a ClassesListFragment's room list from the local room cache. It then uses a stored setting
 * and the list size to set the fragment's fromCache flag and page number. It finishes by calling
 * onClassesLoaded and refreshing the adapter, the empty-list view and the swipe indicator.
 */
package chat.fragment;

import android.view.View;

import app.database.ChatDatabase;
import app.media.AppLog;

import org.json.JSONException;

public class ClassesCacheLoader implements Runnable {

    public final ClassesListFragment fragment;
    public ClassesCacheLoader(ClassesListFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {

        try {
            // A JSONException here is swallowed, so the rooms read below are whatever the cache
            // holds after the failed fill.
            this.fragment.app.roomCache.fillDataWithCache(false);//Nunca está completo
        } catch (JSONException e) {
        }

        this.fragment.classes = this.fragment.app.roomCache.getRooms();

        // A missing setting (null) is treated the same as false.
        Boolean cacheIsComplete = ChatDatabase.instance.getBoolSetting("ROOM_CACHE_IS_COMPLETE");
        if (cacheIsComplete != null && cacheIsComplete) {
            this.fragment.fromCache = true;

        }else{
            cacheIsComplete = false;
            AppLog.log("ClassesListFragment", "loadClassesFromCache");
            this.fragment.fromCache = false;
            if (fragment.classes.size() > 0) {

                // Example: 30 cached rooms give page 0, and since 30 % 50 is not 0, fromCache
                // becomes true; 100 rooms give page 1 and leave fromCache false.
                this.fragment.classesPage = (fragment.classes.size() / 51);
                if(this.fragment.classes.size() % 50 != 0){
                    this.fragment.fromCache = true;
                }
            }
        }


        AppLog.log("ClassesListFragment", "loadClassesFromCache" +
                " cacheIsComplete: " + cacheIsComplete +
                ", fromCache: " + fragment.fromCache +
                ", lastPage: " + fragment.lastPage
        );

        this.fragment.onClassesLoaded();
        if(!this.fragment.classes.isEmpty()){
            this.fragment.emptyListView.setVisibility(View.GONE);
        }
        fragment.classesAdapter.notifyDataSetChanged();
        fragment.swipeRefresh.setRefreshing(false);
    }
}
