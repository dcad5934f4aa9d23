/*
 * Drops PageCache entries and patterns older than 30 seconds, each under its own collection lock,
 * then reschedules cache.cleanupTask 30 seconds out.
 */
package app.cache;

import java.util.ArrayList;
import java.util.List;

public class CleanupTask implements Runnable {

	private final PageCache cache;

	public CleanupTask(PageCache cache) {
		this.cache = cache;
	}

	@Override
	public void run() {
		synchronized (cache.entries) {
			long now = System.currentTimeMillis();
			List<PageCache.Entry> expired = new ArrayList<>();
			for (PageCache.Entry entry : cache.entries) {
				// Strictly greater: an item aged exactly 30000 ms survives, and one aged 30001 ms
				// is dropped.
				if (now - entry.createdAt > 30000L) {
					expired.add(entry);
				}
			}
			if (!expired.isEmpty()) {
				cache.entries.removeAll(expired);
				cache.onEntriesRemoved();
			}
		}
		synchronized (cache.patterns) {
			long now = System.currentTimeMillis();
			List<MediaLogPattern> expired = new ArrayList<>();
			// The set collapses duplicate keys, so several patterns sharing a key yield one
			// removePattern call.
			androidx.collection.ArraySet<String> expiredKeys = new androidx.collection.ArraySet<>(0);
			for (MediaLogPattern pattern : cache.patterns) {
				if (now - pattern.createdAt > 30000L) {
					expired.add(pattern);
					expiredKeys.add(pattern.key);
				}
			}
			if (!expired.isEmpty()) {
				cache.patterns.removeAll(expired);
				for (String expiredKey : expiredKeys) {
					cache.removePattern(expiredKey);
				}
			}
		}
		// Removing pending posts first leaves a single scheduled run.
		cache.handler.removeCallbacks(cache.cleanupTask);
		cache.handler.postDelayed(cache.cleanupTask, 30000L);
	}
}
