package chat.fragment;

import app.main.chat.media.ErrorEvent;
import app.video.texture.AvatarVideoView;

/**
 * Every method here is empty and isReady always returns false, so callers never see a ready state
 * or any visible effect.
 */
public class ProgressDialogFragment extends androidx.fragment.app.Fragment {
	public interface Listener {
	}
	public Listener listener;
	public ProgressDialogFragment() {
	}
	public void setListener(AvatarVideoView.Listener l) {
	}
	public boolean isReady() {
		boolean b = false;
		return b;
	}
	public void showError(final ErrorEvent error) {
	}
	public void showProgress() {
	}
	public void hideProgress() {
	}
	public void refresh() {
	}
	public void dismissDialog() {
	}
}
