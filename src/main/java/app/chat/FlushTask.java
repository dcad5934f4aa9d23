/*
 * Runs on the timer's thread: it marks the app as backgrounded and stops channel media by posting
 * to mediaHandler, so the stop runs on that handler's thread.
 */
package app.chat;

import java.util.TimerTask;

/**
 * Scheduled by BaseActivity2.onPause: when no activity resumed within the grace period the app is
 * in the background, and the channel media is stopped (BaseActivity2.onResume undoes both).
 */
public class FlushTask extends TimerTask {

    public final AppContext appContext;

    public FlushTask(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        appContext.inBackground = true;
        appContext.mediaHandler.post(appContext.stopMediaRunnable);
    }
}
