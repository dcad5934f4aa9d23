package chat.fragment;

import app.chat.ContextEventListener;

/**
 * Forwards controller events to the panel so its icons follow changes made elsewhere.
 */
public class AvSettingsCallback extends ContextEventListener {
    public final AvSettingsFragment fragment;

    public AvSettingsCallback(AvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUserChanged(String userId) {
        fragment.refreshButtons();
    }

    @Override
    public void onStateChanged(boolean callActive, boolean notifyState) {
        fragment.refreshButtons();
    }
}
