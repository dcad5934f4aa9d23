/*
 * Runnable that shows a non-cancelable custom dialog about expired poll matches and sets
 * activity.expiredDialogShown while it is open. On non-tablet devices it locks portrait
 * orientation and restores user orientation when the dialog closes. It also hides the chat
 * fragment's keyboard when a channel listener is present.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import tv.ip.permission.R;
import chat.fragment.BaseChatFragment;

public class ExpiredMatchesDialog implements Runnable {

    public final BaseActivity activity;

    public ExpiredMatchesDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void run() {

        // Returns early so no dialog is attached to a window that is going away.
        if (activity.isFinishing()) {
            return;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTransparent);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(tv.ip.school.box.R.layout.fragment_poll_expired_matches, null);
        Button closeButton = (Button) dialogView.findViewById(tv.ip.school.box.R.id.btn_close);

        dialogBuilder.setView(dialogView);
        // Back presses and outside taps cannot close it, so only the close button clears
        // expiredDialogShown.
        dialogBuilder.setCancelable(false);
        try {
            final AlertDialog dialog = dialogBuilder.show();
            activity.expiredDialogShown = true;
            closeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    activity.expiredDialogShown = false;
                    if (!activity.controller.account.isTablet) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    dialog.dismiss();
                }
            });
        } catch (Exception ignored) {
        }

        // This lock runs even when show() threw above, because the try block does not cover it.
        if (!activity.controller.account.isTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (activity.channelListener != null) {
            ((BaseChatFragment) activity.channelListener).hideKeyboard();
        }

    }
}
