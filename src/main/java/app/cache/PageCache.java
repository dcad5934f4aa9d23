package app.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages and media log patterns kept for a short while; CleanupTask sweeps both lists on the main
 * thread and posts itself again every 30 s.
 */
public class PageCache {

	/** A cached page. */
	public static class Entry {
		/** When the page was cached; CleanupTask drops it 30 s later. */
		public final long createdAt = System.currentTimeMillis();
	}

	public final List<Entry> entries = new ArrayList<>();
	public final List<MediaLogPattern> patterns = new ArrayList<>();
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final CleanupTask cleanupTask = new CleanupTask(this);

	/** Called after a sweep removed entries; a subclass that shows them refreshes here. */
	public void onEntriesRemoved() {
	}

	/** Called for each pattern a sweep removed, with its key. */
	public void removePattern(String key) {
	}
}
