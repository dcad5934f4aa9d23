/*
 * Runnable that calls the preview page's playVideo() in the fragment's player WebView.
 */
package chat.fragment;

public class PlayVideoTask implements Runnable {
	public final YoutubePlaylistFragment fragment;

	public PlayVideoTask(YoutubePlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.playerWebView.evaluateJavascript("playVideo();", null);
	}
}
