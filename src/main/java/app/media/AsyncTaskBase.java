/*
 * Fixes the AsyncTask parameter, progress and result types to Object and holds the Context only
 * weakly.
 */
package app.media;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * A background task that holds its Context weakly, so a task still running after its screen is
 * gone does not keep the screen alive.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Object, Object> {

    /**
     * Subclasses must expect get() to return null once the Context has been collected.
     */
    public final WeakReference<Context> contextReference;

    public AsyncTaskBase(Context context) {
        this.contextReference = new WeakReference<>(context);
    }
}
