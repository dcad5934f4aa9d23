/*
 * Dialog button handler that only dismisses its dialog; the constructor ignores the fragment
 * passed in.
 */
package chat.fragment;

import android.content.DialogInterface;

public class DismissDialogListener2 implements DialogInterface.OnClickListener {

    public DismissDialogListener2(NotificationListFragment notificationListFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
