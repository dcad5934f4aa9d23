/*
 * Pairs a progress dialog with a main-looper timeout for one awaited step. create builds the task,
 * and start shows the dialog and schedules the task itself as the timeout Runnable. Whichever of
 * cancel or run comes first sets cancelled, so the other has no effect and the failure callback
 * fires at most once.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import tv.ip.school.box.R;

/**
 * A modal progress dialog for one pending step (connecting, authenticating, a backend request...)
 * with a time limit. The screen cancels it when the reply arrives; if the time runs out first the
 * dialog closes and the callback hears onConnectionFailure(task, true).
 */
public class ConnectionTask implements Runnable {

    /**
     * Chooses the dialog text in messageId; CHECKING_REGISTRATION and MAS_REQUEST share the
     * generic waiting text.
     */
    public enum ConnectionStep {
        DIALOG_TYPE_CONNECTING,
        DIALOG_TYPE_AUTHENTICATING,
        DIALOG_TYPE_CHECKING_REGISTRATION,
        DIALOG_TYPE_MAS_REQUEST
    }

    public interface ConnectionCallback {
        void onConnectionFailure(ConnectionTask task, boolean showError);
    }

    public final Context context;
    public final ConnectionCallback callback;
    public final ConnectionStep step;
    /**
     * In milliseconds, passed to postDelayed; zero or less sets no time limit, so only cancel ends
     * the task.
     */
    public final int timeout;
    /**
     * Bound to the main looper, so run always executes on the main thread, whatever thread called
     * start.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ProgressDialog dialog;
    public boolean cancelled;

    public ConnectionTask(Context context, ConnectionCallback callback, ConnectionStep step, int timeout) {
        this.context = context;
        this.callback = callback;
        this.step = step;
        this.timeout = timeout;
    }

    public static ConnectionTask create(Context context, ConnectionCallback callback, ConnectionStep step, int timeout) {
        return new ConnectionTask(context, callback, step, timeout);
    }

    /** Shows the task's dialog over the activity and starts its time limit. */
    public static void start(ConnectionTask task, Activity activity) {
        // A task cancelled before start is never shown or timed.
        if (task == null || task.cancelled) return;
        // With no usable activity the dialog is skipped, but the timeout is still scheduled, so
        // the callback can still fire.
        if (activity != null && !activity.isFinishing()) {
            task.dialog = new ProgressDialog(activity);
            task.dialog.setMessage(activity.getString(task.messageId()));
            task.dialog.setIndeterminate(true);
            // Not cancelable, so back and outside taps cannot close it; only cancel or the timeout
            // do.
            task.dialog.setCancelable(false);
            task.dialog.show();
        }
        if (task.timeout > 0) {
            task.handler.postDelayed(task, task.timeout);
        }
    }

    public int messageId() {
        switch (step) {
            case DIALOG_TYPE_CONNECTING:
                return R.string.connecting;
            case DIALOG_TYPE_AUTHENTICATING:
                return R.string.authenticating;
            default:
                return R.string.waiting_for_server_response;
        }
    }

    public void cancel() {
        cancelled = true;
        // Removing the posted Runnable keeps a pending timeout from calling back after
        // cancellation.
        handler.removeCallbacks(this);
        dismiss();
    }

    private void dismiss() {
        if (dialog != null) {
            try {
                // A failing dismiss is only logged, and the field is cleared either way.
                dialog.dismiss();
            } catch (Exception e) {
                AppLog.logException(e);
            }
            dialog = null;
        }
    }

    /** The time limit ran out. */
    @Override
    public void run() {
        // A cancel that came first wins; setting cancelled here also turns any later cancel into
        // cleanup only.
        if (cancelled) return;
        cancelled = true;
        dismiss();
        if (callback != null) {
            // The timeout path always passes true for showError.
            callback.onConnectionFailure(this, true);
        }
    }
}
