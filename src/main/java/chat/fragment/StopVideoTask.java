/*
 * Runnable that calls the preview page's stopVideo() in the fragment's player WebView.
 */
package chat.fragment;

public class StopVideoTask implements Runnable {
	public final YoutubePlaylistFragment fragment;

	public StopVideoTask(YoutubePlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.playerWebView.evaluateJavascript("stopVideo();", null);
	}
}
