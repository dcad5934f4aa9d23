/*
 * Copies the text of a name field into the group profile activity each time it changes, reaching
 * the activity through the member list adapter it was built with.
 */
package app.ui.listeners;

import android.text.Editable;

import core.app.shared.base.SimpleTextWatcher;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Keeps the name typed for a new group or broadcast list in the activity, where the member picker
 * and the create request read it.
 */
public class NameTextWatcher extends SimpleTextWatcher {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public NameTextWatcher(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole current text is copied on every change, so after the field is cleared this
        // holds an empty string.
        host.activity.groupNameText = s.toString();
    }
}
