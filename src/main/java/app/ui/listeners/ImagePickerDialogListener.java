/*
 * Handles the choice made in a group avatar picker dialog. Items 0 and 1 open the crop screen for
 * a group image, with item 1 also asking it to take a photo. Item 2 opens the image viewer on the
 * group's current avatar URL.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import app.chat.AppContext;
import tv.ip.my.activities.CropImageActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class ImagePickerDialogListener implements DialogInterface.OnClickListener {
	
	public final MyGroupProfileActivity activity;
	public final String groupId;
	
	public ImagePickerDialogListener(MyGroupProfileActivity activity, String groupId) {
		this.activity = activity;
		this.groupId = groupId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Intent cropIntent = new Intent(activity, CropImageActivity.class);
		cropIntent.putExtra("EXTRA_IS_GROUP", true);
		// The presence check uses this listener's groupId, but the value sent comes from the
		// activity's groupId field.
		if (groupId != null) {
			cropIntent.putExtra("EXTRA_GROUP_ID", activity.groupId);
		}
		
		switch(which) {
			case 0: 						
				// With a group id the crop screen is simply started. Without one it is started for
				// a result with request code 100, which the activity receives.
				if (groupId != null) {
					activity.startActivity(cropIntent);	
				} else {
					activity.startActivityForResult(cropIntent, 100);	
				}
				dialog.dismiss();
				break;
			case 1: 
				cropIntent.putExtra("EXTRA_TAKE_PHOTO", true);
				if (groupId != null) {
					activity.startActivity(cropIntent);
				} else {
					activity.startActivityForResult(cropIntent, 100);	
				}
				dialog.dismiss();
				break;
			// Unlike items 0 and 1, this branch leaves the dialog open.
			case 2: 
				Intent myIntent = new Intent(activity, MyImageViewActivity.class);
				myIntent.putExtra("IMAGE_FILE_URL", AppContext.instance.settings.getGroupAvatarUrl(activity.groupInfo.id));
				activity.startActivity(myIntent);
				break;
		}		
	}

}
