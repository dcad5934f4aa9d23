/*
 * Confirms deletion of a media library item. Items not in the CLS_SAVED state are removed locally:
 * the file at the item's title path is deleted, its database row is removed, the matching entry is
 * dropped from the API client's list, and the list view is refreshed. Saved items are deleted
 * through the API client instead, and the list changes only when that request succeeds.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import java.io.File;
import java.util.Iterator;

import app.channel.model.MediaUploadItem;
import app.database.ChatDatabase;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaDeleteListener  implements DialogInterface.OnClickListener {
	
	public final MyMediaLibraryListActivity activity;
	public final MediaUploadItem item;
	
	public MediaDeleteListener(MyMediaLibraryListActivity activity, MediaUploadItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (item.state != MediaUploadItem.UploadState.CLS_SAVED) {
			// A failure to delete the file is ignored, so the database and list cleanup still run.
			try {
				// The item's title serves as the file path here and as the key for the database
				// and the API client below.
				String mediaFile = item.title;		  		
				File file = new File(mediaFile);		
				if (file.exists())
					file.delete();
			} catch (Exception ex) { 
				// nothing todo
			}
			ChatDatabase.instance.deleteMedia(item.title);
			
			// remove the controller's own entry for the same file
			MediaUploadItem target = item;
			Iterator<MediaUploadItem> iterator = activity.apiClient.items.iterator();
			while (iterator.hasNext()) {
				MediaUploadItem candidate = iterator.next();
				// Titles match ignoring case. When nothing matches, target stays the item itself
				// and is removed only if the list contains it.
				if (candidate.title.equalsIgnoreCase(target.title)) {
					target = candidate;
					break;
				}
			}
			if (activity.apiClient.items.contains(target)) {
				activity.apiClient.items.remove(target);
			}
			activity.mediaItems.remove(item);
			activity.adapter.notifyDataSetChanged();
			return;
		}
		
		activity.apiClient.deleteMedia(item.title, new ResponseListener<Void>() {
			
			@Override
			public void onSuccess(Void data) {
				activity.mediaItems.remove(item);
				activity.adapter.notifyDataSetChanged();			
			}
			
			@Override
			public void onError(CommandResponse response) {
				if (response.message.equalsIgnoreCase("player error")) 
					MyMediaLibraryListActivity.showDeleteErrorDialog(activity, item);
			}
		});
		
	}

}
