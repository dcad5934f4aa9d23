/*
 * Dismisses the dialog and sends a STOP command through the API client. Only after the stop
 * succeeds does it ask for the media to be deleted, with MediaDeleteCallback updating the list. A
 * failed stop is ignored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.channel.model.MediaUploadItem;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.CommandType;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaStopListener  implements DialogInterface.OnClickListener {
	
	public final MyMediaLibraryListActivity activity;
	public final MediaUploadItem item;
	
	public MediaStopListener(MyMediaLibraryListActivity activity, MediaUploadItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
		
		activity.apiClient.sendCommand(CommandType.STOP, new ResponseListener<Void>() { 			

			@Override
			public void onSuccess(Void data) {
				// MediaStopListener.this is passed so the callback can reach this listener's
				// activity and item.
				activity.apiClient.deleteMedia(item.title, new MediaDeleteCallback(MediaStopListener.this));
			}

			@Override
			public void onError(CommandResponse response) {
				
			}
		});
		
	}

}
