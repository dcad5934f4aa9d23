/*
 * Opens the group's avatar in the full-screen image viewer, launched from the group profile
 * activity.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import app.chat.AppContext;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyImageViewActivity;

public class OpenImageClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.MemberListAdapter holder;

    public OpenImageClickListener(
            MyGroupProfileActivity.MemberListAdapter holder
    ) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent(this.holder.activity, MyImageViewActivity.class);
        // The avatar URL is built by the shared settings from the loaded group's id, so groupInfo
        // must already be set on the activity before this runs.
        it.putExtra("IMAGE_FILE_URL", AppContext.instance.settings.getGroupAvatarUrl(this.holder.activity.groupInfo.id));
        this.holder.activity.startActivity(it);
    }
}
