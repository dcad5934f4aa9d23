/*
 * Finishes hiding the overlay when its animation ends. It logs when debugging is on and sets the
 * overlay view to GONE unless Java audio is in use. It always clears the activity's
 * overlayAnimating flag.
 */
package app.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

import app.chat.AppContext;

public class OverlayHideListener extends AnimatorListenerAdapter {

	public final BaseActivity activity;

	public OverlayHideListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);

		if (AppContext.debugEnabled)
			Log.d("ADLOG", "hideOverlay: onAnimationEnd");

		if (!activity.appContext.settings.useJavaAudio)
			activity.overlayView.setVisibility(View.GONE);
		activity.overlayAnimating = false;
	}
}
