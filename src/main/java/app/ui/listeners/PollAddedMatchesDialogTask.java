/*
 * Shows the match dialog on the matches activity, unless the activity is finishing. The dialog
 * displays the current match's avatar, nick and name and cannot be cancelled. Its close button
 * dismisses it and moves the activity on to the next match index.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.ip.my.activities.MatchesActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.permission.R;

public class PollAddedMatchesDialogTask implements Runnable {

    private final MatchesActivity activity;

    public PollAddedMatchesDialogTask(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // A finishing activity cannot host a new dialog, so the task stops before touching any
        // views.
        if (activity.isFinishing())
            return;

        // The loader is hidden while the dialog is up, and the close button shows it again.
        activity.loaderView.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTransparent);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogLayout = inflater.inflate(tv.ip.school.box.R.layout.fragment_poll_added_matches, null);

        Button btn_close_match_dialog = dialogLayout.findViewById(tv.ip.school.box.R.id.btn_close);

        AppImageView avatarView = dialogLayout.findViewById(tv.ip.school.box.R.id.avatar);
        TextView nameView = dialogLayout.findViewById(tv.ip.school.box.R.id.name);
        TextView nickView = dialogLayout.findViewById(tv.ip.school.box.R.id.nick);

        // The avatar URL comes from the settings, keyed by currentMatchId, which is also shown as
        // the nick.
        Uri imageUri = Uri.parse(activity.controller.settings.getUserThumbUrl(activity.currentMatchId));

        avatarView.setImageURI(imageUri);
        nickView.setText(activity.currentMatchId);
        nameView.setText(activity.pendingMatch);

        builder.setView(dialogLayout);
        // Not cancelable, so Back or an outside tap cannot close it; only the close button leaves
        // the dialog.
        builder.setCancelable(false);

        try {
            // The click listener is attached only after show() succeeds, because it needs the
            // shown dialog instance. If show throws, no listener is set.
            final AlertDialog dialog = builder.show();

            btn_close_match_dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    activity.loaderView.setVisibility(View.VISIBLE);
                    activity.matchView.setVisibility(View.GONE);
                    // This advances by one from currentIndex; for example, index 2 asks for match
                    // 3. The matches view is hidden until that call shows it again.
                    MatchesActivity.showMatch(activity, activity.currentIndex + 1);
                }
            });
        } catch (Exception ignored) { }
    }
}
