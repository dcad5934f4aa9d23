/*
 * Closes the dialog it is attached to when clicked; the fragment argument is ignored.
 */
package chat.fragment;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
	public DismissDialogListener(FriendsListFragment parent) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
