/*
 * Dialog button handler that only dismisses its dialog; the constructor ignores the fragment
 * passed in.
 */
package chat.fragment;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {

    public DialogDismissListener(NotificationListFragment notificationListFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
