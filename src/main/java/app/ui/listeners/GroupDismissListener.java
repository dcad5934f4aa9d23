/*
 * Dialog button handler that dismisses the activity's stored alertDialog field rather than the
 * dialog passed in.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupDismissListener implements DialogInterface.OnClickListener {

    public final MyGroupProfileActivity activity;

    public GroupDismissListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.alertDialog.dismiss();

    }

}
