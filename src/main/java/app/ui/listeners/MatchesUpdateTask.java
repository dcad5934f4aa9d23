/*
 * Runnable that refreshes the match screen from the activity's current state. It swaps the loader
 * for the match view, then fills the info text, the two counters and the avatar image.
 */
package app.ui.listeners;

import android.net.Uri;
import android.view.View;

import java.util.Locale;

import tv.ip.my.activities.MatchesActivity;

public class MatchesUpdateTask implements Runnable {

    public final MatchesActivity activity;

    public MatchesUpdateTask(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.loaderView.setVisibility(View.GONE);
        this.activity.matchView.setVisibility(View.VISIBLE);

        this.activity.userInfoView.setText(this.activity.matchInfoText);
        // Shows a 1-based position over pendingIndex, e.g. currentIndex 0 with pendingIndex 5
        // gives "1/5". Locale.ENGLISH keeps ASCII digits.
        String matchCount = String.format(Locale.ENGLISH, "%d/%d", this.activity.currentIndex+1, this.activity.pendingIndex);
        this.activity.matchCountView.setText(matchCount);

        String matchNumText = String.format(Locale.ENGLISH, "%d/%d", this.activity.matchPhotos.size(), this.activity.lastIndex);
        this.activity.matchNumView.setText(matchNumText);

        // Once matchPhotos holds lastIndex or more ids, e.g. 3 of 3, the active button is hidden
        // and the disabled one is shown; nothing here reverses that.
        if(this.activity.matchPhotos.size() >= this.activity.lastIndex) {
            this.activity.matchButton.setEnabled(false);
            this.activity.matchButton.setVisibility(View.GONE);
            this.activity.matchDisabledButton.setEnabled(false);
            this.activity.matchDisabledButton.setVisibility(View.VISIBLE);
        }
        this.activity.imageView.setImageURI(Uri.parse(this.activity.appContext.settings.getAvatarUrl(this.activity.currentMatchId)));
    }
}
