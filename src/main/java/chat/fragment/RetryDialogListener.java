/*
 * Button handler that closes the dialog, then asks the friends list fragment to request contacts
 * permission.
 */
package chat.fragment;

import android.content.DialogInterface;

public class RetryDialogListener implements DialogInterface.OnClickListener {
	public final FriendsListFragment parent;

	public RetryDialogListener(final FriendsListFragment parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		parent.requestContactsPermission();
	}
}
