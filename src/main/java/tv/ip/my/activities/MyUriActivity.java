/*
 * Receives intents from outside the app: share actions carrying text, images, video, audio or PDF,
 * and deep-link URIs. All work happens in onCreate. Shares are checked against login state,
 * attachment policy and storage permission, copied into the app cache, and recorded as keys in the
 * private preferences file instead of being acted on here. Links are sorted first by host prefix
 * and then by substrings of the whole URI, and either send a group join request, set channel and
 * call fields on the shared AppContext singleton, or store flags. Unless the intent carries the
 * invite cancel flag, it then starts MyInitActivity, and it always finishes itself.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.ResponseHandler;
import app.chat.ServicesController;
import app.channel.model.CallInvite;
import app.database.ChatDatabase;
import app.media.FileUtils;
import app.media.Notification;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.permission.Permission;
import tv.ip.school.box.R;

/**
 * Has no fields of its own: every piece of state it reads or writes lives on AppContext.instance,
 * ChatDatabase.instance or the preferences file.
 */
public class MyUriActivity extends AppCompatActivity {

    // Calls are not supported in this build: only a notice is shown.
    public final void joinCall(String group, String token, boolean asGuest) {
        // Throws NullPointerException when settings is not yet set, before the notice is shown.
        Objects.requireNonNull(AppContext.instance.settings);
        showUnsupportedToast();
    }

    /**
     * Reached from the image/png branch, which is tested ahead of the general image/ branch
     * because image/png also starts with image/. Only the blocked case and a failed permission
     * check, through that check's own toast, give feedback. When not logged in, the permission
     * check never runs.
     */
    public void handlePngShare() {
        if (AppContext.instance.settings.isAttachmentBlocked()) {
            showUnsupportedToast();
        } else if (!AppContext.instance.isLoggedIn()) {
        } else if (checkStoragePermission()) {
        }
    }

    /**
     * Read and write storage permission are both required, and either one missing gives the toast
     * and false. Callers put this last in an && chain, so the toast only appears after the
     * attachment and login checks pass.
     */
    public final boolean checkStoragePermission() {
        if (!Permission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                !Permission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(AppContext.instance.context,
                    "O compartilhamento falhou! Permissão de acesso ao armazenamento não concedida.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Shown after the checks pass and before the shared content is copied.
     */
    public final void showSharingToast() {
        Toast.makeText(AppContext.instance.context,
                "Compartilhando com " + getString(R.string.app_name) + ". Aguarde!",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Used for attachment-blocked shares, text shares on TV tuner setups and call links.
     */
    public final void showUnsupportedToast() {
        Toast.makeText(AppContext.instance.context,
                "Esta versão do " + getString(R.string.app_name) + " não suporta este recurso!",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uri);

        // These window flags let the activity open and do its work while the device is locked or
        // the screen is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent intent = getIntent();
        Uri data = intent.getData();
        String action = intent.getAction();
        String type = intent.getType();

        // A share with no type skips all share handling and goes on to the URI checks below.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                if (AppContext.instance.isLoggedIn()) {
                    // A logged-out user gets no message, and TV tuner setups get the unsupported
                    // notice.
                    if (AppContext.instance.settings.isTvTuner) {
                        showUnsupportedToast();
                    } else {
                        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // Stores the action_send flag, the MIME type and the text together, and
                        // writes nothing when the text extra is missing.
                        if (sharedText != null) {
                            SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("action_send", true);
                            editor.putString("mime", intent.getType());
                            editor.putString("shared_text", sharedText);
                            editor.apply();
                        }
                    }
                }
            } else if (type.startsWith("image/png")) {
                handlePngShare();
            } else if (type.startsWith("image/")) {
                if (AppContext.instance.settings.isAttachmentBlocked()) {
                    showUnsupportedToast();
                } else if (AppContext.instance.isLoggedIn() && checkStoragePermission()) {
                    showSharingToast();
                    Uri sharedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (sharedImageUri != null) {
                        // The stream is copied to the cache under a fixed name, and nothing is
                        // stored if the copy returns null.
                        File cacheFile = FileUtils.copyUriToCache(this, sharedImageUri, "cacheFile.tmp");
                        if (cacheFile != null) {
                            // Recompressed as JPEG with 1280 by 1280 limits and the configured
                            // quality. The temporary copy is then deleted and the compressed path
                            // is stored. The stored mime is still the intent's own type, so a
                            // shared image/webp is recorded as image/webp.
                            String compressedFilePath = FileUtils.compressImage(this, cacheFile.getPath(), 1280, 1280, AppContext.instance.getImageQuality(), "image/jpeg");
                            cacheFile.delete();
                            SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("action_send", true);
                            editor.putString("mime", intent.getType());
                            editor.putString("shared_uri", compressedFilePath);
                            editor.apply();
                        }
                    }
                }
            } else if (type.startsWith("video/")) {
                if (AppContext.instance.settings.isAttachmentBlocked()) {
                    showUnsupportedToast();
                } else if (AppContext.instance.isLoggedIn() && checkStoragePermission()) {
                    showSharingToast();
                    Uri sharedVideoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (sharedVideoUri != null) {
                        // Videos are not recompressed: the cache copy itself, named with .mp4
                        // whatever the real type, is what gets stored.
                        File cacheFile = FileUtils.copyUriToCache(this, sharedVideoUri, "cacheFile.mp4");
                        if (cacheFile != null) {
                            SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("action_send", true);
                            editor.putString("mime", intent.getType());
                            editor.putString("shared_uri", cacheFile.getPath());
                            editor.apply();
                        }
                    }
                }
            } else if (type.startsWith("audio/")) {
                if (AppContext.instance.settings.isAttachmentBlocked()) {
                    showUnsupportedToast();
                } else if (AppContext.instance.isLoggedIn() && checkStoragePermission()) {
                    showSharingToast();
                    // The type must map to a known file extension. For example, audio/mpeg maps to
                    // mp3 and passes, while an unrecognised audio subtype returns null and is
                    // rejected.
                    if (MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getType()) == null) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                    } else {
                        Uri sharedAudioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (sharedAudioUri != null) {
                            File cacheFile = FileUtils.copyUriToCache(this, sharedAudioUri, "cacheFile.tmp");
                            if (cacheFile != null) {
                                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("action_send", true);
                                editor.putString("mime", intent.getType());
                                editor.putString("shared_uri", cacheFile.getPath());
                                editor.apply();
                            }
                        }
                    }
                }
            } else if (type.startsWith("application/pdf")) {
                if (AppContext.instance.settings.isAttachmentBlocked()) {
                    showUnsupportedToast();
                } else if (AppContext.instance.isLoggedIn() && checkStoragePermission()) {
                    showSharingToast();
                    // Same extension check as for audio; application/pdf maps to pdf.
                    if (MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getType()) == null) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                    } else {
                        Uri sharedPdfUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (sharedPdfUri != null) {
                            File cacheFile = FileUtils.copyUriToCache(this, sharedPdfUri, "cacheFile.tmp");
                            if (cacheFile != null) {
                                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("action_send", true);
                                editor.putString("mime", intent.getType());
                                editor.putString("shared_uri", cacheFile.getPath());
                                editor.apply();
                            }
                        }
                    }
                }
            } else {
                // Any other type, such as text/html, is rejected here.
                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                if (AppContext.instance.settings.isAttachmentBlocked()) {
                    showUnsupportedToast();
                } else if (AppContext.instance.isLoggedIn() && checkStoragePermission()) {
                    showSharingToast();
                    // Each URI is copied and compressed in turn, and failed copies are skipped. A
                    // HashSet is used, so the order of the shared images is lost and equal paths
                    // collapse into one.
                    ArrayList<Uri> sharedMultipleImageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (sharedMultipleImageUris != null) {
                        HashSet<String> paths = new HashSet<>();
                        for (Uri uri : sharedMultipleImageUris) {
                            File cacheFile = FileUtils.copyUriToCache(this, uri, "cacheFile.tmp");
                            if (cacheFile != null) {
                                String compressedFilePath = FileUtils.compressImage(this, cacheFile.getPath(), 1280, 1280, AppContext.instance.getImageQuality(), "image/jpeg");
                                paths.add(compressedFilePath);
                                cacheFile.delete();
                            }
                        }
                        // If no image could be copied, nothing is written and the share leaves no
                        // trace in preferences.
                        if (!paths.isEmpty()) {
                            SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("action_send", true);
                            editor.putString("mime", intent.getType());
                            // Multiple files go under shared_uris, a string set, while single
                            // shares use shared_uri.
                            editor.putStringSet("shared_uris", paths);
                            editor.apply();
                        }
                    }
                }
            } else {
                // Multiple-item shares are only accepted for images.
                Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
            }
        }

        // True when the launch comes from cancelling an invite. Then no channel is set in the
        // transmission and sns_join branches and no activity is started at the end.
        boolean mCancelled = intent.getBooleanExtra("EXTRA_INVITE_CANCEL", false);

        if (data != null) {
            // A missing host becomes empty, so every startsWith test fails and the substring
            // checks further down decide instead.
            String host = data.getHost();
            if (host == null)
                host = "";

            // Path segments exclude the host. For example, a path of /abc/def gives abc and def.
            List<String> params = data.getPathSegments();
            // Host prefixes are tested before any substring check, so a chat. or groups. link
            // never reaches the share/ branches even if its path matches them.
            if (host.startsWith("chat.") || host.startsWith("groups.")) {
                if (params.size() > 0 && !AppContext.instance.settings.isTvTuner) {
                    // The first path segment is the join token, so a path of /abc123 gives abc123.
                    String token = params.get(0);
                    if (!AppContext.instance.settings.isTvTuner) {
                        // Clears the app state before the join request is sent.
                        AppContext.instance.clearState();
                        ServicesController servicesController = AppContext.instance.servicesController;
                        ResponseHandler callback = new ResponseHandler(AppContext.instance);
                        // A join is only sent when the device has stored credentials. Otherwise
                        // the controller's callback is told the operation was cancelled.
                        if (servicesController.deviceId != null && servicesController.password != null) {
                            if (token != null) {
                                // With deviceId d1 this gives /device/d1/group/member/join, and
                                // the body is a JSON object holding only the token. The request is
                                // sent without a sequence number, typed as a group join, and its
                                // response goes to a new ResponseHandler.
                                String path = String.format("/device/%s/group/member/join", servicesController.deviceId);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("token", token);
                                    servicesController.sendRequestWithoutSequence(path, RequestBody.create(ApiClient.jsonMediaType(), obj.toString()), Notification.NotificationType.NOTIFICATION_JOIN_GROUP, callback);
                                } catch (JSONException e) {
                                    // If the JSON cannot be built, the error is only logged and no
                                    // request is sent.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            servicesController.callback.onCancelled();
                        }
                    }
                }
            } else if (host.startsWith("get.") || host.startsWith("baixe.")) {
                // These link kinds only require settings to be present, and no segment is read
                // here.
                if (params.size() > 0) {
                    Objects.requireNonNull(AppContext.instance.settings);
                }
            } else if (host.startsWith("watch.") || host.startsWith("assista.")) {
                if (params.size() > 0) {
                    Objects.requireNonNull(AppContext.instance.settings);
                }
            } else if (host.startsWith("call.")) {
                if (params.size() > 0) {
                    Objects.requireNonNull(AppContext.instance.settings);
                    // Segment 0 is the group and segment 1 the token, which defaults to empty. For
                    // example, /g1 gives g1 and "". After the call attempt, the audio-call flags
                    // are set.
                    String group = params.get(0);
                    String token = params.size() > 1 ? params.get(1) : "";
                    joinCall(group, token, true);
                    AppContext.instance.isVideoCall = false;
                    AppContext.instance.isAudioCall = true;
                }
            } else if (host.startsWith("videocall.")) {
                if (params.size() > 0) {
                    Objects.requireNonNull(AppContext.instance.settings);
                }
            } else if (data.toString().contains("share/channel") || data.toString().contains("share/call") || data.toString().contains("share/videocall")) {
                // Segment 1 is taken as the channel and segment 2 as the password. Segments
                // [channel, room1, secret] give the channel room1 and the password secret.
                if (params.size() == 3) {
                    // A different current channel, compared ignoring case, is reset and the mode
                    // goes back to MAIN. A link to the current channel keeps its state.
                    if (AppContext.instance.channelId != null && !AppContext.instance.channelId.equalsIgnoreCase(params.get(1))) {
                        AppContext.instance.resetChannel();
                        AppContext.instance.channelMode = AppContext.ChannelMode.MAIN;
                    }
                    AppContext.instance.setChannelName(params.get(1));
                    SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last_password", params.get(2));
                    editor.apply();
                } else if (params.size() == 2) {
                    if (AppContext.instance.channelId != null && !AppContext.instance.channelId.equalsIgnoreCase(params.get(1))) {
                        AppContext.instance.resetChannel();
                        AppContext.instance.channelMode = AppContext.ChannelMode.MAIN;
                    }
                    AppContext.instance.setChannelName(params.get(1));
                }
                // Only the call kinds change the call flags, and a share/channel link leaves them
                // as they were.
                if (data.toString().contains("share/call")) {
                    AppContext.instance.isVideoCall = false;
                    AppContext.instance.isAudioCall = true;
                } else if (data.toString().contains("share/videocall")) {
                    AppContext.instance.isVideoCall = true;
                    AppContext.instance.isAudioCall = false;
                }
            } else if (data.toString().contains("share/invite")) {
                // The last path segment is the invite id. It is null when the URI has no path
                // segments.
                String invite = data.getLastPathSegment();
                AppContext.instance.setInviteId(invite);
            } else if (data.toString().contains("friend")) {
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The key is written with this exact spelling, so readers must use the same
                // string.
                editor.putBoolean("open_friends_notificationss", true);
                editor.apply();
            } else if (data.toString().contains("transmission")) {
                // EXTRA_INVITE_ID names both the stored invite and the notification to dismiss.
                String notificationId = intent.getStringExtra("EXTRA_INVITE_ID");
                String group = data.getQueryParameter("channel");
                String passwordChannel = null;
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile",MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // A cancelled invite skips setting the channel, the password and the call flags.
                if (!mCancelled) {
                    AppContext.instance.setChannelName(group);
                    passwordChannel = data.getQueryParameter("pwd");
                    // The literal text null, in any case, is treated as no password.
                    if (passwordChannel != null && !passwordChannel.equalsIgnoreCase("null"))
                        editor.putString("last_password", passwordChannel);
                    // Per the inline comments, mode 2 is voice and 3 is video. Any other mode of a
                    // found invite resets the channel to MAIN, and an invite not in the database
                    // changes nothing.
                    CallInvite invite = ChatDatabase.instance.getInviteById(notificationId);
                    if (null != invite) {
                        if (invite.callMode == 2 /*VOICE_CALL*/) {
                            AppContext.instance.isVideoCall = false;
                            AppContext.instance.isAudioCall = true;
                        } else if (invite.callMode == 3 /*VIDEO_CALL*/) {
                            AppContext.instance.isVideoCall = true;
                            AppContext.instance.isAudioCall = false;
                        } else {
                            AppContext.instance.resetChannel();
                            AppContext.instance.channelMode = AppContext.ChannelMode.MAIN;
                        }
                    }
                }
                // Runs whether or not the invite was cancelled: the notification is dismissed, the
                // invite status is set to 3 and the id is stored.
                if (null != notificationId) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The notification is looked up by the hash code of the invite id string.
                    notificationManager.cancel(notificationId.hashCode());
                    ChatDatabase.instance.updateInviteStatus(notificationId, 3);
                    editor.putString("notification_id", notificationId);
                    CallInvite invite = ChatDatabase.instance.getInviteById(notificationId);
                    // Any exception here is swallowed, so a missing invite does not stop the rest
                    // of the method or the finish.
                    try {
                        if (invite.callMode == 2 /*VOICE_CALL*/ || invite.callMode == 3 /*VIDEO_CALL*/) {
                            // Receives the cancel flag, so a cancelled voice or video invite still
                            // reaches joinChannel.
                            AppContext.instance.joinChannel(mCancelled, false);
                        }
                    } catch (Exception ignore) {}
                }
                // One apply commits both last_password and notification_id written above.
                editor.apply();
            } else if (data.toString().contains("privmsg")) {
                // A link with no target query parameter stores null under open_privmsg.
                String target = data.getQueryParameter("target");
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("open_privmsg", target);
                editor.apply();
            } else if (data.toString().contains("conversations")) {
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("open_conversations", true);
                editor.apply();
            } else if (data.toString().contains("sns_join")) {
                // Handles the channel and password like the transmission branch, but with no
                // invite lookup and no notification handling.
                String group = data.getQueryParameter("channel");
                String passwordChannel = null;
                if (!mCancelled) {
                    AppContext.instance.setChannelName(group);
                    passwordChannel = data.getQueryParameter("pwd");
                    if (passwordChannel != null && !passwordChannel.equalsIgnoreCase("null")) {
                        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last_password", passwordChannel);
                        editor.apply();
                    }
                }
            } else if (data.toString().contains("sns_read")) {
                SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("open_notifications", true);
                editor.apply();
            }
        }

        // The launcher-style MAIN intent starts the app's entry activity, and a cancelled invite
        // starts nothing.
        if (!mCancelled) {
            Intent i = new Intent(MyUriActivity.this, MyInitActivity.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setAction(Intent.ACTION_MAIN);
            startActivity(i);
        }
        // Always finishes, so this activity never stays in the back stack.
        finish();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // A new intent delivered to a live instance is not processed, because all handling happens
        // in onCreate.
        super.onNewIntent(newIntent);
    }
}
