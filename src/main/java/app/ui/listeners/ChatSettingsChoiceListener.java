/*
 * Copies each toggle in a multi-choice dialog into a boolean array that the caller supplies,
 * indexed by item position.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

public class ChatSettingsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    
    public final boolean[] checked;
    
    public ChatSettingsChoiceListener(ChatSettingsActivity activity, boolean[] checked) {
        this.checked = checked;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The array is the caller's own, so the caller sees the change directly; which must be
        // less than the array length.
        checked[which] = isChecked;
    }
}
