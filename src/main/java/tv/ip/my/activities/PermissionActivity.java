package tv.ip.my.activities;

import android.os.Bundle;

import app.chat.AppContext;
import app.chat.ContextEventListener;

public class PermissionActivity extends tv.ip.permission.PermissionActivity {
    public AppContext service;
    public ContextEventListener listener;
    public boolean listenerRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.service = AppContext.instance;
        this.listener = new ContextEventListener() {
        };

        // Marks the shared context active while this screen lives; onDestroy clears the flag.
        this.service.active = true;
    }

    @Override
    public void onDestroy() {
        // Removal runs even if onResume never added the listener.
        this.service.removeListener(this.listener);
        this.service.active = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is never reset, so the listener is added once however often the screen resumes.
        if (!this.listenerRegistered) {
            this.service.addListener(this.listener);
            this.listenerRegistered = true;
        }
    }
}
