/*
 * Base type for media items holding index, URL, names, byte size and local path; subclasses supply
 * prepare, getSources and isLocal.
 */
package app.media;

import android.content.Context;

public abstract class MediaSource {

	public int index;
	public String url;
	public String title;
	public String displayName;
	public long sizeBytes;
	public String localPath;

	public abstract void prepare(Context context, int playerId);
	public abstract String[] getSources();
	public abstract boolean isLocal();
	public String getLocalPath() {
		return localPath;
	}

}
