package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Keeps the name typed for a new group or broadcast list in the activity, where the member picker
 * and the create request read it.
 */
public class NameTextWatcher implements TextWatcher {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public NameTextWatcher(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        host.activity.groupNameText = s.toString();
    }
}
