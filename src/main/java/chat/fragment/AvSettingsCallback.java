/*
 * Forwards AppContext listener events for a user and for call state flags to the fragment's
 * refreshButtons, ignoring the event arguments, so the panel's icons are redrawn.
 */
package chat.fragment;

import app.chat.ContextEventListener;

public class AvSettingsCallback extends ContextEventListener {
    public final AvSettingsFragment fragment;

    public AvSettingsCallback(AvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUser(String userId) {
        fragment.refreshButtons();
    }

    @Override
    public void onStateFlags(boolean callActive, boolean notifyState) {
        fragment.refreshButtons();
    }
}
