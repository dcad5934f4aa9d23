package app.ui.listeners;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.client.chat.ChatApiClient;
import app.chat.ApiClient;
import app.database.ChatDatabase;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyPrivacySettingsActivity;

/**
 * Stores the chosen privacy level for one option, then sends the full block-rule set for all five
 * options to the server.
 */
public class PrivacyChoiceListener implements DialogInterface.OnClickListener {

    public final MyPrivacySettingsActivity activity;
    public final MyPrivacySettingsActivity.PrivacyOption option;

    public PrivacyChoiceListener(MyPrivacySettingsActivity activity, MyPrivacySettingsActivity.PrivacyOption option) {
        this.activity = activity;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        // The switch uses the ordinal, so reordering the PrivacyOption constants changes which
        // setting each case updates.
        switch (option.ordinal()) {

            case 0:
                // which indexes privacyLevelNames, so it must fall within the names array.
                activity.privateChatValueView.setText(activity.privacyLevelNames[which]);
                activity.privateChatLevel = which;
                ChatDatabase.instance.setIntSetting("privacy_private_chat_key", which);
                break;
            case 1:
                activity.videoCallValueView.setText(activity.privacyLevelNames[which]);
                activity.videoCallLevel = which;
                ChatDatabase.instance.setIntSetting("privacy_video_call_key", which);
                break;
            case 2:
                activity.audioCallValueView.setText(activity.privacyLevelNames[which]);
                activity.audioCallLevel = which;
                ChatDatabase.instance.setIntSetting("privacy_audio_call_key", which);
                break;
            case 3:
                activity.channelInviteValueView.setText(activity.privacyLevelNames[which]);
                activity.channelInviteLevel = which;
                ChatDatabase.instance.setIntSetting("privacy_channel_invite_key", which);
                break;
            case 4:
                activity.groupAddValueView.setText(activity.privacyLevelNames[which]);
                activity.groupAddLevel = which;
                ChatDatabase.instance.setIntSetting("privacy_group_add_key", which);
                break;
        }

        // Level 0 blocks nothing, level 1 allows friends only
        JSONArray blockRules = new JSONArray();
        try {
            // Only levels 0 and 1 have special meaning here. Any other non-zero level adds a rule
            // without "friends".
            if (activity.privateChatLevel.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "text");
                if (activity.privateChatLevel.intValue() == 1) {
                    rule.put("friends", true);
                }
                // An option at level 0 adds no rule, so all zeros send an empty array.
                blockRules.put(rule);
            }
            if (activity.videoCallLevel.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "video");
                if (activity.videoCallLevel.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.audioCallLevel.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "audio");
                if (activity.audioCallLevel.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.channelInviteLevel.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "share");
                if (activity.channelInviteLevel.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.groupAddLevel.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "group-add");
                if (activity.groupAddLevel.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrivacySettingsCallback callback = new PrivacySettingsCallback(activity);
        ChatApiClient chatApi = activity.appContext.chatApi;
        String deviceId = chatApi.deviceId;
        // Without a device id or session token no request is made, and the listener is told the
        // session is not authenticated.
        if (deviceId != null && chatApi.sessionToken != null) {
            // The whole list replaces the server's block settings on every change, not just the
            // option that changed.
            chatApi.sendRequest(String.format("/device/%s/block", deviceId), okhttp3.RequestBody.create(ApiClient.jsonMediaType(), blockRules.toString()),
                    NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS, callback);
        } else {
            chatApi.listener.onNotAuthenticated();
        }
        // The dialog is dismissed whether or not the request was sent.
        dialogInterface.dismiss();
    }
}
