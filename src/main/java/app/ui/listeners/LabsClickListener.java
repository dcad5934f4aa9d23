/*
 * Opens the labs screen directly when labs are already enabled in the app state. Otherwise it
 * first shows a confirmation dialog and opens the same screen only on yes. In both paths the
 * drawer is closed by broadcast right before the launch, and launch exceptions are caught and
 * ignored.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.school.box.R;

public class LabsClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public LabsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {

        // Labs already enabled: no confirmation is shown, and the return keeps the dialog below
        // from being built.
        if(menu.appState.labsEnabled) {
            ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
            Intent intent = new Intent(menu.context, LabsActivity.class);
            try {
                menu.context.startActivity(intent);
            } catch (Exception ex) {

            }

            return;
        }

        new AlertDialog.Builder(menu.context)
                .setTitle(R.string.btn_labs)
                .setMessage(R.string.advanced_options_alert_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming does not set labsEnabled here, so this dialog appears on each
                        // tap until that flag is turned on elsewhere.
                        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
                        Intent intent = new Intent(menu.context, LabsActivity.class);
                        try {
                            menu.context.startActivity(intent);
                        } catch (Exception ex) {

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
