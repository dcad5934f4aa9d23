/*
 * Fragment exposing a progress-dialog API whose methods all have empty bodies. isReady always
 * returns false, and setListener does not assign the listener field.
 */
package chat.fragment;

import app.engine.MediaEngine;
import app.video.texture.AvatarVideoView;

public class ProgressDialogFragment extends androidx.fragment.app.Fragment {
	public interface Listener {
	}
	public Listener listener;
	public ProgressDialogFragment() {
	}
	public void setListener(Listener l) {
	}
	/**
	 * Always false, so any caller that waits for readiness never sees this fragment as ready.
	 */
	public boolean isReady() {
		return false;
	}
	public void showError(final AvatarVideoView error) {
	}
	public void showProgress() {
	}
	public void hideProgress() {
	}
	public void refresh() {
	}
	public void dismissDialog() {
	}
	public void onEngineEvent(MediaEngine.Event event) {
	}
	public void onRefresh() {
	}
}
