/*
 * Handles a choice in a privacy dialog. The picked index updates one of five settings, chosen by
 * the option's enum position, in its label, the activity field and the local database. It then
 * rebuilds the full block-rule list from all five current settings and posts it for this device,
 * with PrivacySettingsCallback handling the answer. The dialog is dismissed whether or not the
 * request is sent.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ServicesController;
import app.chat.ApiClient;
import app.database.ChatDatabase;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyPrivacySettingsActivity;

public class PrivacyChoiceListener implements DialogInterface.OnClickListener {

    public final MyPrivacySettingsActivity activity;
    public final MyPrivacySettingsActivity.PrivacyOption option;

    public PrivacyChoiceListener(MyPrivacySettingsActivity activity, MyPrivacySettingsActivity.PrivacyOption option) {
        this.activity = activity;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        // Dispatches on the ordinal, so the PrivacyOption constants must stay in this order:
        // private chat, video call, audio call, channel invite, group add. An ordinal outside 0..4
        // updates no setting, but the rules are still rebuilt and sent.
        switch (option.ordinal()) {

            case 0:
                // which is the picked item index. It is used both as an index into answerLabels
                // and as the stored level, so the label order and the level values must match.
                activity.privateChatText.setText(activity.answerLabels[which]);
                activity.privateChatSetting = which;
                ChatDatabase.instance.setIntSetting("privacy_private_chat_key", which);
                break;
            case 1:
                activity.videoCallText.setText(activity.answerLabels[which]);
                activity.videoCallSetting = which;
                ChatDatabase.instance.setIntSetting("privacy_video_call_key", which);
                break;
            case 2:
                activity.audioCallText.setText(activity.answerLabels[which]);
                activity.audioCallSetting = which;
                ChatDatabase.instance.setIntSetting("privacy_audio_call_key", which);
                break;
            case 3:
                activity.channelInviteText.setText(activity.answerLabels[which]);
                activity.channelInviteSetting = which;
                ChatDatabase.instance.setIntSetting("privacy_channel_invite_key", which);
                break;
            case 4:
                activity.groupAddText.setText(activity.answerLabels[which]);
                activity.groupAddSetting = which;
                ChatDatabase.instance.setIntSetting("privacy_group_add_key", which);
                break;
        }

        // Level 0 blocks nothing, level 1 allows friends only
        JSONArray blockRules = new JSONArray();
        // Example: private chat 1, video call 2 and the others 0 give
        // [{"action":"text","friends":true},{"action":"video"}]. Any level above 1 adds the rule
        // without the friends flag.
        try {
            if (activity.privateChatSetting.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "text");
                if (activity.privateChatSetting.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.videoCallSetting.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "video");
                if (activity.videoCallSetting.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.audioCallSetting.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "audio");
                if (activity.audioCallSetting.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.channelInviteSetting.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "share");
                if (activity.channelInviteSetting.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
            if (activity.groupAddSetting.intValue() != 0) {
                JSONObject rule = new JSONObject();
                rule.put("action", "group-add");
                if (activity.groupAddSetting.intValue() == 1) {
                    rule.put("friends", true);
                }
                blockRules.put(rule);
            }
        } catch (JSONException e) {
            // If a put fails, the rules built before it are still sent.
            e.printStackTrace();
        }
        PrivacySettingsCallback callback = new PrivacySettingsCallback(activity);
        ServicesController chatApi = activity.controller.servicesController;
        String deviceId = chatApi.deviceId;
        // Without a device id or a session token no request is made, and the controller's callback
        // gets onCancelled instead.
        if (deviceId != null && chatApi.sessionToken != null) {
            // The body is the rules array as JSON, so with all five settings at 0 it is "[]".
            chatApi.postRequest(String.format("/device/%s/block", deviceId), okhttp3.RequestBody.create(ApiClient.jsonMediaType(), blockRules.toString()),
                    NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS, callback);
        } else {
            chatApi.callback.onCancelled();
        }
        // Dismissal happens after the request is started or cancelled, on every path.
        dialogInterface.dismiss();
    }
}
