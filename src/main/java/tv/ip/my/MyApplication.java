/*
 * Runs once per process: onCreate calls the base first, then constructs AppContext and keeps no
 * reference to it here.
 */
package tv.ip.my;

import android.app.Application;

import app.chat.AppContext;

/**
 * The process entry: creates the app's core (AppContext.instance) before any activity, service or
 * receiver runs.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppContext(this);
    }
}
