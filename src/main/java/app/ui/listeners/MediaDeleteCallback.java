/*
 * Completion handler for a delete that follows a stop command. On success it removes the
 * originating listener's item from the library list and refreshes the adapter. On error it shows
 * the delete error dialog only for the message "player error", compared ignoring case.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaDeleteCallback implements ResponseListener<Void>  {
	
	public final MediaStopListener outer;
	
	public MediaDeleteCallback(MediaStopListener outer) {
		this.outer = outer;
	}
	
	@Override
	public void onSuccess(Void data) {
		outer.activity.mediaItems.remove(outer.item);
		outer.activity.adapter.notifyDataSetChanged();			
	}
	
	@Override
	public void onError(CommandResponse response) {
		if (response.message.equalsIgnoreCase("player error")) 
			MyMediaLibraryListActivity.showDeleteErrorDialog(outer.activity, outer.item);
	}

}
