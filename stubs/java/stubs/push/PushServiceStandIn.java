// Stand-in for Google's push service (FCM), which can't be had here. The backend stand-in
// (stubs.backend.BackendStandIn) hands it each push it sends to a device (it is that server's
// PushGateway); this class does what the push service and Android do on the device: it builds the
// RemoteMessage and hands it to the app's FirebaseMessagingService (onMessageReceived) on the main
// thread, for pushes addressed to the device the app runs as. Runs under Robolectric.
package stubs.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.backend.PushGateway;

public final class PushServiceStandIn implements PushGateway {

    private final Class<? extends FirebaseMessagingService> serviceClass;
    private final Supplier<String> appDeviceId;
    private FirebaseMessagingService service;
    private long counter;
    private final List<Map<String, String>> delivered = new ArrayList<>();

    /**
     * @param serviceClass the app's push service (the manifest's MESSAGING_EVENT service)
     * @param appDeviceId the device id the app is registered as (read on the main thread at delivery);
     *                    pushes for other devices are not the app's and are dropped
     */
    public PushServiceStandIn(Class<? extends FirebaseMessagingService> serviceClass, Supplier<String> appDeviceId) {
        this.serviceClass = serviceClass;
        this.appDeviceId = appDeviceId;
    }

    @Override
    public void deliver(String deviceId, String pushToken, Map<String, String> data) {
        // the push arrives on the device's main thread; under Robolectric's paused looper the test idles it
        new Handler(Looper.getMainLooper()).post(() -> handOver(deviceId, data));
    }

    private void handOver(String deviceId, Map<String, String> data) {
        String mine = appDeviceId.get();
        // Matching is by device id and the push token is ignored, unlike FCM, which addresses a
        // message by its registration token.
        if (mine == null || !mine.equals(deviceId)) return;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        bundle.putString("google.message_id", "0:" + (++counter) + "%standin");
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        RemoteMessage message = new RemoteMessage(bundle);
        if (service == null) service = Robolectric.buildService(serviceClass).create().get();
        synchronized (delivered) {
            delivered.add(data);
        }
        // onMessageReceived runs here on the main thread, unlike FCM, which calls it on a
        // background thread.
        service.onMessageReceived(message);
    }

    /** The pushes handed to the app so far. */
    public List<Map<String, String>> delivered() {
        synchronized (delivered) {
            return new ArrayList<>(delivered);
        }
    }
}
