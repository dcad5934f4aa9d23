/*
 * Runnable that calls the preview page's pauseVideo() in the fragment's player WebView.
 */
package chat.fragment;

public class PauseVideoTask implements Runnable {
	public final YoutubePlaylistFragment fragment;

	public PauseVideoTask(YoutubePlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.playerWebView.evaluateJavascript("pauseVideo();", null);
	}

}
