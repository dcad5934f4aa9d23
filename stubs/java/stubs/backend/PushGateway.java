// Stand-in for the push path (what Google's push servers do): the backend stand-in (BackendStandIn)
// hands each push it would send to a device to a PushGateway. The push stand-in of the tests implements
// it (e.g. by building a RemoteMessage and handing it to the app's push service); without one, pushes are
// only recorded by BackendStandIn (see BackendStandIn.pushes()).
package stubs.backend;

import java.util.Map;

public interface PushGateway {
    /**
     * @param deviceId the device the push is for
     * @param pushToken the push token that device registered (POST /device/{id}/set {token}), may be null
     * @param data the push data map (string keys and values, as an FCM data message carries them)
     */
    void deliver(String deviceId, String pushToken, Map<String, String> data);
}
