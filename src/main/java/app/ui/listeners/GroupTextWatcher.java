/*
 * Watches the group name field. It shows the send menu action only while the text is non-empty and
 * differs, ignoring case, from the current group name. After each edit it copies the final text
 * into the activity's groupNameText.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.school.box.R;

public class GroupTextWatcher implements TextWatcher {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public GroupTextWatcher(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Example: with the current name "Team", typing "team" hides send and "Team A" shows it.
        // While the activity has no menu yet, the toggle is skipped.
        if (s.length() > 0 && !s.toString().equalsIgnoreCase(host.activity.groupName)) {
            if (host.activity.menu != null) {
                host.activity.menu.findItem(R.id.btn_send).setVisible(true);
            }
        }
        else  {
            if (host.activity.menu != null) {
                host.activity.menu.findItem(R.id.btn_send).setVisible(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.host.activity.groupNameText = s.toString();
    }
}
