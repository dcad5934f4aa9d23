/*
 * A bound and started service that, on API 26 and later, runs in the foreground under notification
 * id 3. onCreate cancels that same id first, so any notification still showing with it is cleared.
 * onStartCommand returns START_NOT_STICKY, so the system does not recreate the service after
 * killing it. onTaskRemoved sets the app context's keep-alive flag when the task is removed.
 */
package tv.ip.my.controller;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.chat.AppContext;
import app.media.AppLog;

public class MyMainService extends Service {

    /**
     * Every client that binds receives this single binder instance; LocalBinder adds no methods.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.log("DESTROYLOG", "MyMainService onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        AppLog.log("DESTROYLOG", "MyMainService onCreate");

        super.onCreate();
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }

    @Override
    public void onDestroy() {
        AppLog.log("DESTROYLOG", "MyMainService onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.log("DESTROYLOG", "MyMainService onStarCommand(): Received id " + startId + ": " + intent);
        // The superclass result is only logged; the value returned below is always
        // START_NOT_STICKY.
        int ret = super.onStartCommand(intent, flags, startId);
        AppLog.log("DESTROYLOG", "MyMainService onStarCommand(): ret " + ret);

        if (Build.VERSION.SDK_INT >= 26){
            startForeground(3, AppContext.buildForegroundNotification(this));
        }
        
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AppLog.log("DESTROYLOG", "MyMainService onTaskRemoved(): rootIntent " + rootIntent);
        AppContext.instance.setKeepAlive(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.log("DESTROYLOG", "MyMainService onUnbind");
        return super.onUnbind(intent);
    }

}
