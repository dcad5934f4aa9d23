/*
 * Closes the dialog it is attached to when clicked; the fragment argument is ignored.
 */
package chat.fragment;

import android.content.DialogInterface;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
	public DismissOnClickListener(BaseChatFragment parent) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
