/*
 * Lazily creates the one shared SharedPageCache on the first getInstance call and reuses it
 * afterwards.
 */
package app.cache;

public class SharedPageCache extends PageCache {

	public static SharedPageCache instance;

	public static SharedPageCache getInstance() {
		if(instance == null) {
			instance = new SharedPageCache();
		}
		return instance;
	}
}
