/*
 * When run, it asks the services controller for the SNS push token and topic list and stores both
 * in the owner's settings. It then subscribes to the realm topic if the settings do not already
 * list it. The request goes out only when the controller holds a device id and a password;
 * otherwise the controller's onCancelled runs.
 */
package app.chat;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.Notification;

public class SnsTopicsRequestTask implements Runnable {
    public final AppContext owner;

    public SnsTopicsRequestTask(AppContext owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onRequestError(RequestException error, Object contentJsonObject, Notification.NotificationType code) {
                // Errors are only logged, and only when debugging is enabled. The stored token and
                // topics stay as they were.
                if (AppContext.debugEnabled)
                    Log.e("FIREBASELOG", "requestSnsTopics: ERROR");
            }

            @Override
            public void onResponseSuccess(Object contentJsonObject, Notification.NotificationType code) throws JSONException {
                // Only responses tagged with the SNS request type are handled. A missing token
                // becomes an empty string and missing topics an empty array before both are saved,
                // so the settings always get non-null values.
                if (code == Notification.NotificationType.NOTIFICATION_REQUEST_SNS) {
                    try {
                        JSONObject bodyObject = ((JSONObject) contentJsonObject).getJSONObject("body");

                        String pushToken = bodyObject.optString("token", "");
                        JSONArray topicsObject = bodyObject.optJSONArray("topics");
                        if (topicsObject == null)
                            topicsObject = new JSONArray();

                        owner.settings.setSnsPushToken(pushToken);
                        owner.settings.setSnsTopics(topicsObject);

                        // The realm topic is 'realm.' plus the app name id, so 'demo' gives
                        // 'realm.demo'. It is added to the stored topics only after the owner
                        // confirms the subscription response.
                        String realmTopic = "realm.".concat(owner.settings.appNameId);

                        if (!owner.settings.isSubscribed(realmTopic)) {
                            owner.servicesController.subscribeSnsTopic(realmTopic, new JsonResponseCallback() {
                                @Override
                                public void onResponseSuccess(Object contentJsonObject, Notification.NotificationType code) throws JSONException {
                                    if (owner.confirmSubscription(contentJsonObject, realmTopic)) {
                                        owner.settings.addSnsTopic(realmTopic);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ServicesController services = this.owner.servicesController;
        if (services.deviceId == null || services.password == null) {
            services.callback.onCancelled();
        } else {
            String url = "/sns/topic?mas_token=" + services.clientVersion;
            services.sendRequestWithSequence(
                    url,
                    Notification.NotificationType.NOTIFICATION_REQUEST_SNS,
                    callback);
        }
    }
}
