/*
 * Tells the app context whether the device has a camera: "+C" when at least one camera is counted,
 * "-C" when none is.
 */
package app.ui.listeners;

import android.hardware.Camera;

public class CameraCheckRunnable implements Runnable {
    
    public final BaseActivity activity;
    
    public CameraCheckRunnable(BaseActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Any exception from the camera count or from the send is swallowed, and then no status is
        // sent at all.
        try {
            if (Camera.getNumberOfCameras() > 0) {
                activity.appContext.sendCameraStatus("+C");
            }
            else {
                activity.appContext.sendCameraStatus("-C");
            }
        }
        catch (Exception ignore) {
        }
    }
}
