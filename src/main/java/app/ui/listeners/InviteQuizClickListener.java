/*
 * Shows an extra-life dialog that states the current lives count. On share, it builds an invite
 * message with the user's stored invite token and opens the system share chooser. Any dialog
 * already held by the menu is dismissed first, and the new one replaces it in menu.dialog, so the
 * menu tracks one such dialog at a time.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.chat.AppContext;
import app.database.ChatDatabase;
import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.school.box.R;

public class InviteQuizClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public InviteQuizClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // Drops the dialog left from an earlier tap before building a new one.
        if(menu.dialog != null) {
            menu.dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(menu.context);
        builder.setTitle(menu.context.getString(R.string.extra_life_title));
        builder.setMessage(String.format(menu.context.getString(R.string.extra_life_message), AppContext.instance.settings.getLivesCount()));
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);

                // The invite link is the invite_url string with the stored invite_token setting
                // appended directly.
                String invite_token = ChatDatabase.instance.getStringSetting("invite_token");
                String inviteMesssage =
                        menu.context.getString(R.string.invite_url)
                        + invite_token;

                // Message template arguments in order: lives count, nickname, app name, invite
                // link. The subject template takes only the app name.
                String message = String.format(menu.context.getString(R.string.invite_to_quiz_msg2), AppContext.instance.settings.getLivesCount(), AppContext.instance.getNickname(), menu.getResources().getString(R.string.app_name), inviteMesssage);
                String subject = String.format(menu.context.getString(R.string.invite_to_quiz_subject), menu.getResources().getString(R.string.app_name));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // Wrapping the send intent in a chooser lets the user pick the sharing app; the
                // chooser is titled with share_title.
                Intent intent = Intent.createChooser(sharingIntent, menu.context.getString(R.string.share_title));
                menu.context.startActivity(intent);
                dialog.cancel();
            }
        });

        // If show throws a RuntimeException, menu.dialog is left unchanged, still holding the
        // dismissed dialog or null.
        try {
            menu.dialog = builder.show();
        } catch(RuntimeException e) {
        }
    }
}
