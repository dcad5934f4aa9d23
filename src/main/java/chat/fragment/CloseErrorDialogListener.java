/*
 * Closes the error dialog it is attached to when clicked; the fragment argument is ignored.
 */
package chat.fragment;

import android.content.DialogInterface;

public class CloseErrorDialogListener implements DialogInterface.OnClickListener {
	public CloseErrorDialogListener(final YoutubePlaylistFragment parent) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
