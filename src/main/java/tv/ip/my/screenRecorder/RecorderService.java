/*
 * A started service that drives screen capture through a projection runner. Intents reaching
 * onStartCommand request a projection, start, stop or restart recording, and toggle a camera
 * overlay. The runner reports its progress back through onStateChanged, which maps it onto the
 * service's own RecorderState. Each real state change refreshes the ongoing notification while the
 * service is alive. A start requested before the runner is READY is kept in startPending and
 * carried out by tryBecomeReady once it is. onCreate builds the runner and the camera overlay,
 * which most other methods use.
 */
package tv.ip.my.screenRecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.chat.AppContext;
import app.chat.ControllerListener;
import app.client.core.screen.BaseProcessRunner;
import app.client.core.screen.CameraOverlay;
import app.client.core.screen.Orientation;
import app.client.core.screen.OverlayView;
import app.client.core.screen.ProcessRunner;
import app.client.core.screen.ProcessState;
import app.client.core.screen.ProjectionProcessRunner;
import app.screen.RecorderOverlay;
import app.screen.RecorderReceiver;
import app.client.core.screen.RecorderStateListener;
import app.screen.RecordingStatus;
import app.screen.ScreenRecorder;

import tv.ip.school.box.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecorderService extends Service implements RecorderStateListener, ProcessRunner.ProcessListener {
    // status variables
    public static int instanceCount;

    // active components
    public ProcessRunner processRunner;
    /**
     * Created in onCreate, so it is null before that call.
     */
    public CameraOverlay overlay;

    // active fields
    public RecorderState state = RecorderState.INITIALIZING;
    /**
     * Set when a start is asked for outside READY. tryBecomeReady consumes it, and shutdown and
     * onDestroy clear it.
     */
    public boolean startPending;
    public RecorderReceiver screenOffReceiver = new RecorderReceiver(this, this);
    public Toast toast;
    /**
     * Set by PROJECTION_DENY. While it is true, tryBecomeReady stops asking for a projection. Only
     * a direct startRecording call on a runner that is not ready clears it.
     */
    public boolean projectionDenied;

    // active helpers
    public RecorderOverlay recorderOverlay = new RecorderOverlay(this, this);

    // destroy flag
    public boolean destroyed = false;
    /**
     * Taken from the camera_overlay extra. It decides whether the camera overlay is shown when
     * capture starts.
     */
    public boolean cameraOverlayEnabled = false;
    /**
     * Cleared at the end of each onStartCommand, so it is true only while the first command is
     * handled.
     */
    public boolean firstCommand = true;
    /**
     * Kept in step with the device configuration and handed to the runner when projection starts.
     */
    public Orientation orientation = Orientation.PORTRAIT;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused because the service is only started with intents.
        return null;
    }

    /**
     * The service-level lifecycle. Most values mirror the ProcessState reports, and a runner
     * CREATED report maps to WAITING_FOR_PROJECTION.
     */
    public enum RecorderState {
        INITIALIZING, WAITING_FOR_PROJECTION, READY, STARTING, RECORDING, STOPPING, PROCESSING, ERROR
    }

    @Override
    public void onStateChanged(ProcessRunner runner, ProcessState state, RecordingStatus status) {
        switch (state) {
            case CREATED:
                // Only this service's own runner can move it to WAITING_FOR_PROJECTION. A CREATED
                // report from another runner is ignored.
                if (runner == processRunner) {
                    setState(RecorderState.WAITING_FOR_PROJECTION);
                }
                break;
            case READY:
                // READY is not copied directly. tryBecomeReady first checks the denial flag and
                // the runner state, and it may run a queued start.
                tryBecomeReady();
                break;
            case STARTING:
                setState(RecorderState.STARTING);
                break;
            case RECORDING:
                setState(RecorderState.RECORDING);
                break;
            case STOPPING:
                setState(RecorderState.STOPPING);
                break;
            case PROCESSING:
                setState(RecorderState.PROCESSING);
                break;
            case ERROR:
                // ERROR is not stored here. Instead the overlay is reactivated, the screen-off
                // receiver is dropped and readiness is retried.
                recoverFromError();
                break;
            default:
                break;
        }
        // A finished fatal state ends the service. A finished non-fatal state only removes the
        // overlays and the screen-off receiver, so the service stays alive for another start.
        if (state.finished) {
            if (state.fatal) {
                stopSelf();
            } else {
                recorderOverlay.hide();
                overlay.hide();
                screenOffReceiver.unregister();
            }
        }
    }

    /**
     * Handles CLOSE: it stops a running or starting recording, drops any queued start, fades out
     * the overlays and stops the service.
     */
    public void shutdown() {
        if (state == RecorderState.RECORDING || state == RecorderState.STARTING) {
            stopRecording();
        }
        startPending = false;
        recorderOverlay.fadeOut();
        overlay.hide();
        stopSelf();
    }

    /**
     * There are three cases. After a denial it only logs and leaves the state as it is. With a
     * runner that is not READY it asks for a projection again. Otherwise the service becomes READY
     * and runs a start waiting in startPending.
     */
    public final void tryBecomeReady() {
        if (projectionDenied) {
            Log.w("RecorderService", "Not progressing with initialization because last projection request was cancelled");
        } else if (((BaseProcessRunner) processRunner).state != ProcessState.READY) {
            ((ProjectionProcessRunner) processRunner).requestProjection();
        } else {
            setState(RecorderState.READY);
            if (startPending) {
                // Cleared before the start so that the queued request is consumed only once.
                startPending = false;
                startRecording();
            }
        }
    }

    public final void recoverFromError() {
        overlay.setActive(true);
        screenOffReceiver.unregister();
        tryBecomeReady();
    }

    /**
     * Repeats are dropped, so the notification is rebuilt only on a real change. After onDestroy
     * the state still updates, but no notification is posted.
     */
    public final void setState(RecorderState state) {
        if (this.state == state) {
            return;
        }
        Log.v("RecorderService", state.name());
        this.state = state;
        if (!destroyed) {
            showForegroundNotification();
        }
    }

    /**
     * Builds the ongoing notification with a launch intent for the app and passes it to
     * startForeground with the fixed id 5, so each call replaces the same entry. On O and later a
     * low-importance channel without a badge is created first.
     */
    public final void showForegroundNotification() {
        String CHANNEL_ID = "screen_sharing_notification_channel_v2";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("tv.ip.school.box");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.screen_sharing_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setShowBadge(false);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_logo_white_36dp)  // the status icon
                    .setColor(AppContext.resolveColor(this, R.color.mainColor))
                    .setContentTitle(getString(R.string.screen_sharing))  // the label of the entry
                    .setContentText(getString(R.string.sharing_screen_on_channel, AppContext.instance.channelId))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(5, notification);
        } else {
            // Before O there are no channels, so priority LOW takes the place of the channel
            // importance used above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_logo_white_36dp);  // the status icon
            builder.setColor(AppContext.resolveColor(this, R.color.mainColor));
            builder.setContentTitle(getString(R.string.screen_sharing));  // the label of the entry
            builder.setContentText(getString(R.string.sharing_screen_on_channel, AppContext.instance.channelId));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            // auto cancel
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            startForeground(5, builder.build());
        }
    }

    /**
     * There are three outcomes. With no projection yet, it asks for one and queues the start. With
     * a projection and a state of READY or WAITING_FOR_PROJECTION, it starts capture. In any other
     * state it only shows a toast naming the current state.
     */
    public void startRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // Posted first, so the service is in the foreground whichever branch follows.
        showForegroundNotification();

        // Removes a toast left by an earlier refused start.
        if (toast != null) {
            toast.cancel();
        }
        // check if we have a valid projection
        if (((BaseProcessRunner) processRunner).state != ProcessState.READY) {
            // An explicit start overrides an earlier denial, so tryBecomeReady may ask for a
            // projection again.
            projectionDenied = false;
            setState(RecorderState.WAITING_FOR_PROJECTION);
            ((ProjectionProcessRunner) processRunner).requestProjection();
            // The state is WAITING_FOR_PROJECTION at this point, so requestStart only sets
            // startPending. The start then runs from tryBecomeReady once the runner reports READY.
            requestStart();
        } else {
            if (state == RecorderState.READY || state == RecorderState.WAITING_FOR_PROJECTION) {
                setState(RecorderState.STARTING);
                recorderOverlay.hide();
                overlay.setActive(true);
                if (cameraOverlayEnabled) {
                    overlay.show();
                } else {
                    overlay.hide();
                }
                // The registered flag keeps the screen-off receiver from being registered twice
                // across restarts.
                if (!screenOffReceiver.registered) {
                    IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
                    screenOffReceiver.context.registerReceiver(screenOffReceiver, filter);
                    screenOffReceiver.registered = true;
                }
                ((ProjectionProcessRunner) processRunner).startProjection(orientation);
                System.currentTimeMillis();
                // stopRecording and onDestroy set this back to false.
                AppContext.instance.setRecording(true);
            } else {
                final String stateDescription;
                switch (state) {
                    case INITIALIZING:
                    case STARTING:
                        stateDescription = "iniciando";
                        break;
                    case WAITING_FOR_PROJECTION:
                        stateDescription = "aguardando projecao";
                        break;
                    case READY:
                        stateDescription = "pronto";
                        break;
                    case RECORDING:
                        stateDescription = "gravando";
                        break;
                    case STOPPING:
                        stateDescription = "parando";
                        break;
                    case PROCESSING:
                        stateDescription = "processando";
                        break;
                    case ERROR:
                        stateDescription = "erro";
                        break;
                    default:
                        stateDescription = "";
                }
                // For example, a start while STOPPING lands here and shows the STOPPING label
                // instead of starting.
                toast = Toast.makeText(this, stateDescription, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * The READY check and the setting of the pending flag happen under the service's lock. Outside
     * READY, the start waits in startPending until tryBecomeReady picks it up.
     */
    public final synchronized void requestStart() {
        if (state == RecorderState.READY) {
            startRecording();
        } else {
            startPending = true;
        }
    }

    /**
     * The state moves to STOPPING before the recorder is told to stop. With no recorder to stop it
     * goes back to READY. The overlay and the recording setting are reset even when there is no
     * recorder.
     */
    public void stopRecording() {
        setState(RecorderState.STOPPING);
        ScreenRecorder thread = ((ProjectionProcessRunner) processRunner).screenRecorder;
        if (thread == null) {
            Log.e("scr_ProjProcessRunner", "No active thread to stop!");
            setState(RecorderState.READY);
        } else {
            thread.stopRecording();
        }
        // Reactivates the camera overlay for the next session, in the same way recoverFromError
        // does.
        overlay.setActive(true);
        AppContext.instance.setRecording(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape maps to LANDSCAPE. Any other value, including undefined, counts as
        // PORTRAIT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Orientation.LANDSCAPE;
        } else {
            orientation = Orientation.PORTRAIT;
        }

        // A running recording is restarted to pick up the new orientation. stopRecording moves to
        // STOPPING, so requestStart queues the start until the runner reports READY. With no
        // recorder, the state is already READY and the start happens at once.
        if (state.equals(RecorderState.RECORDING)) {
            stopRecording();
            requestStart();
        }
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
            return;
        }
        // Counted up here and counted down at the end of onDestroy.
        instanceCount++;
        new Handler();

        processRunner = new ProjectionProcessRunner(this);
        BaseProcessRunner baseRunner = (BaseProcessRunner) processRunner;
        // The contains check keeps the service from being added twice as a listener of the runner.
        if (!baseRunner.listeners.contains(this)) {
            baseRunner.listeners.add(this);
        }
        this.overlay = new CameraOverlay(this);

        // The starting orientation comes from the current resources, and onConfigurationChanged
        // keeps it updated afterwards.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Orientation.LANDSCAPE;
        } else {
            orientation = Orientation.PORTRAIT;
        }
    }

    @Override
    public void onDestroy() {
        // The cleanup runs in this order. First it stops an active recording, drops the queued
        // start, dismisses both overlays and cancels the camera overlay's pending task. Then it
        // moves the runner to DESTROYED, stops its recorder and stops the projection. Last, it
        // unregisters the screen-off receiver and marks the service destroyed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (state == RecorderState.RECORDING || state == RecorderState.STARTING) {
            stopRecording();
        }
        startPending = false;
        recorderOverlay.fadeOut();
        OverlayView helperView = recorderOverlay.overlayView;
        if (helperView != null) {
            helperView.dismiss();
        }
        overlay.hide();

        // release the camera overlay
        CameraOverlay cameraOverlay = this.overlay;
        Log.d("CameraOverlay", "onDestroy");
        cameraOverlay.removeOverlayView();
        OverlayView cameraView = cameraOverlay.overlayView;
        if (cameraView != null) {
            cameraView.dismiss();
        }
        cameraOverlay.handler.removeCallbacks(cameraOverlay.pendingTask);

        if (processRunner != null) {
            // tear down the projection runner
            ProjectionProcessRunner runner = (ProjectionProcessRunner) processRunner;
            Log.d("scr_ProjProcessRunner", "destroy()");
            // The runner moves to DESTROYED before its recorder and projection are released.
            runner.transitionTo(ProcessState.DESTROYED, null);
            ScreenRecorder recorder = runner.screenRecorder;
            if (recorder != null) {
                recorder.stopRecording();
                recorder.destroyed = true;
                recorder.released = true;
                Log.d("VIDEOCAPTURELOG", "destroy");
            }
            MediaProjection projection = runner.mediaProjection;
            if (projection != null) {
                try {
                    // A failure to stop the projection is ignored so that the rest of the cleanup
                    // still runs.
                    projection.stop();
                } catch (Exception e) {
                }
            }
        }

        screenOffReceiver.unregister();
        // From here on, setState no longer posts notifications.
        destroyed = true;
        instanceCount--;
        AppContext.instance.setRecording(false);
    }

    /**
     * Each command is chosen by its action string. Known actions are matched first, and an
     * unmatched action stops a running or starting recording. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed, unless new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (AppContext.instance.isRecordingEnabled()) {

        }

        String action = intent.getAction();
        Log.d("VIDEOCAPTURELOG", "onStartCommand: " + action);
        // Calls startRecording directly instead of requestStart, so a missing projection is
        // requested right away.
        if ("iptv.intent.action.STOP_HELP_DISPLAYED".equals(action)) {
            startRecording();
        } else if ("iptv.intent.action.LAUNCHER".equals(action)) {
            // Drops the screen-off receiver and retries becoming ready.
            screenOffReceiver.unregister();
            tryBecomeReady();
        } else if ("iptv.intent.action.SET_PROJECTION".equals(action)) {
            // The extra carries the result data of the projection consent screen. Together with
            // RESULT_OK, it yields the MediaProjection.
            Intent projectionData = intent.getParcelableExtra("projection_data");
            ProjectionProcessRunner runner = (ProjectionProcessRunner) processRunner;
            // Assignment and null test happen in one step. A null
            // projection leaves the runner unchanged.
            if ((runner.mediaProjection = ((MediaProjectionManager) runner.context.getSystemService("media_projection"))
                    .getMediaProjection(Activity.RESULT_OK, projectionData)) != null) {
                // If a start was already waiting on the runner, capture begins with the
                // orientation the runner saved. Otherwise the runner is moved to READY.
                if (runner.state == ProcessState.STARTING) {
                    runner.startProjection(runner.pendingOrientation);
                } else {
                    runner.transitionTo(ProcessState.READY, null);
                }
            }
        } else if ("iptv.intent.action.PROJECTION_DENY".equals(action)) {
            // Stops tryBecomeReady from asking again. Each non-null controller listener is then
            // told about the denial while the list's lock is held.
            projectionDenied = true;
            AppContext appContext = AppContext.instance;
            synchronized (appContext.controllerListeners) {
                if (!appContext.controllerListeners.isEmpty()) {
                    for (ControllerListener listener : appContext.controllerListeners) {
                        if (listener != null) {
                            listener.onProjectionDenied();
                        }
                    }
                }
            }
        } else if ("iptv.intent.action.START_RECORDING".equals(action)) {
            // The overlay choice is stored before the start, so startRecording sees it when
            // capture begins.
            cameraOverlayEnabled = intent.getBooleanExtra("camera_overlay", false);
            requestStart();
        } else if ("iptv.intent.action.STOP_RECORDING".equals(action)) {
            stopRecording();
        } else if ("iptv.intent.action.CLOSE".equals(action)) {
            shutdown();
        } else if ("iptv.intent.action.CHANGE_CAMERA_STATE".equals(action)) {
            boolean isVisible = intent.getBooleanExtra("camera_overlay", false);
            cameraOverlayEnabled = isVisible;
            if (isVisible) {
                overlay.show();
            } else {
                overlay.hide();
            }
        } else if ("iptv.intent.action.CHANGE_PROFILE".equals(action)) {
            // A profile change restarts an ongoing recording the same way an orientation change
            // does.
            if (state.equals(RecorderState.RECORDING)) {
                stopRecording();
                requestStart();
            }
        } else if ((state == RecorderState.RECORDING || state == RecorderState.STARTING)) {
            // Any action not matched above stops a recording that is running or starting.
            stopRecording();
        } else if (recorderOverlay.miui && !this.firstCommand) {
            String miuiVersion = "";
            // The system property is read through reflection. If the lookup fails, the value stays
            // empty.
            try {
                Class<?> systemProperties = getClassLoader().loadClass("android.os.SystemProperties");
                miuiVersion = (String) systemProperties.getMethod("get", String.class, String.class)
                        .invoke(systemProperties, "ro.miui.ui.version.code", "");
            } catch (Exception e) {
                Log.w("scr_Utils", "Can't access system property: " + "ro.miui.ui.version.code", e);
            }
            if (miuiVersion != null && miuiVersion.length() > 0) {
                // pass
            }
        } else if ("iptv.intent.action.LAUNCHER".equals(action)) {
            // pass
        } else if ("iptv.intent.action.NOTIFICATION".equals(action)) {
            // pass
        }
        // Cleared after every command, whatever its action.
        this.firstCommand = false;
        return START_NOT_STICKY;
    }
}
