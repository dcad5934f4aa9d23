/*
 * A REST client for a chat backend, built on ApiClient, that turns app actions into asynchronous
 * OkHttp calls. Credentials are held in deviceId and password, which registerDevice and the
 * updateProfile methods adopt when missing. setAuthorization turns the token into the
 * X-Authorization header value and the mas_token query value (clientVersion). Most operations
 * first check those credentials, then build a path under /device/{deviceId} and a JSON body, and
 * pass it to a shared helper. Each helper adds the fixed headers and a fresh X-Sequence-Number,
 * tags the request with its NotificationType and enqueues it on one of several clients that differ
 * in timeouts and connection pool.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.media.AppLog;
import app.media.Notification.NotificationType;
import app.media.ProgressRequestBody;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Assigns inherited state that the parent's helpers read: sessionToken, defaultHeaders, baseUrl,
 * callback, authorization and clientVersion. It overrides getBaseUrl, sendRequest and
 * setAuthorization, so requests built by the parent also pick up this class's host choice and
 * credential checks.
 */
public class ServicesController extends ApiClient {

  /**
   * Both fields stay null until registerDevice, updateProfile or updateProfileJson fills them, or
   * a caller assigns them directly. While either is null, most operations call
   * callback.onCancelled() and return without touching the network.
   */
  public String deviceId, password;

  //client aggiuntivi con timeout estesi (60 secondi): uno di questi ha un connection pool dedicato
  public OkHttpClient longTimeoutHttpClient, pooledHttpClient, messageHttpClient;

  /**
   * Constructor
   * @param context   The activity
   * @param baseurl   The base URL for the API
   */
  public ServicesController(Context context, ApiCallback callback, String app_name, String app_version, String baseurl) {
    // The newBuilder calls below derive from the inherited httpClient, so it must already be
    // non-null when super returns.
    super(context);

    //set UserAgent
    sessionToken = String.format(Locale.ENGLISH, "%s/%s (Android/%d)", app_name, app_version, Build.VERSION.SDK_INT);

    //fisso headers
    Headers.Builder b = new Headers.Builder();
    // Built once and applied to every request that calls b.headers(defaultHeaders); uploads and
    // media downloads set their own headers instead.
    b.add("Accept", "application/json");
    b.add("Content-Type", "application/json");
    b.add("User-Agent", sessionToken);
    defaultHeaders = b.build();

    baseUrl = baseurl;
    this.callback = callback;

    //build secondo client con timeout esteso (60 secondi)
    OkHttpClient.Builder builder = httpClient.newBuilder();
    builder.readTimeout(60L, TimeUnit.SECONDS);
    builder.writeTimeout(60L, TimeUnit.SECONDS);
    builder.connectTimeout(60L, TimeUnit.SECONDS);
    longTimeoutHttpClient = builder.build();

    //build client aggiuntivo con connection pool dedicato (10, keepalive 5 minuti)
    OkHttpClient.Builder pooledBuilder = httpClient.newBuilder();
    pooledBuilder.readTimeout(60L, TimeUnit.SECONDS);
    pooledBuilder.writeTimeout(60L, TimeUnit.SECONDS);
    pooledBuilder.connectTimeout(60L, TimeUnit.SECONDS);
    // Keeps up to 10 idle connections, each for up to 5 minutes, in a pool that is not shared with
    // the other clients; downloadMedia is the only user in this class.
    pooledBuilder.connectionPool(new ConnectionPool(10, 5L, TimeUnit.MINUTES));
    pooledHttpClient = pooledBuilder.build();

    //build client per comandi rest relativi a chat
    OkHttpClient.Builder messageBuilder = httpClient.newBuilder();
    // Same timeouts as longTimeoutHttpClient but a separate instance; sendChatMessage is the only
    // user, so chat posts run through their own client object.
    messageBuilder.readTimeout(60L, TimeUnit.SECONDS);
    messageBuilder.writeTimeout(60L, TimeUnit.SECONDS);
    messageBuilder.connectTimeout(60L, TimeUnit.SECONDS);
    messageHttpClient = messageBuilder.build();

  }

  //*****************************************************************************
  //req_id interno per ogni messaggio
  //*****************************************************************************
  public void sendRoomMessage(String msg, long req_id, String destination, String type, String services, JsonResponseCallback listener_response) {
    // Credentials are checked here because sendRequestWithoutSequence checks none itself.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }

    // clientVersion is "sha1:<deviceId>:<HEX>" after setAuthorization, and is null before it. The
    // room endpoint carries this credential in the query string.
    String url = "/room/message?mas_token=" + clientVersion;

    JSONObject json = new JSONObject();
    try {
      //parametri base
      json.put("req_id", req_id);
      json.put("room", destination);
      json.put("text", msg);
      json.put("services", services);
      json.put("srv", type);

      // The helper adds no X-Authorization header, so mas_token in the URL is the only credential
      // this request carries; the null sequence argument is replaced inside the helper.
      sendRequestWithoutSequence(null, url, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SEND_ROOM_MESSAGE, listener_response);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // *************************************************************************

  public final void postConfirmation(String REQUEST, RequestBody body, JsonResponseCallback listener_response) {
    // Checks only authorization, not deviceId/password; confirmMessages has already checked those
    // before calling.
    if (authorization == null) return;
    String seq_number = nextSequenceNumber();
    NotificationType type = NotificationType.NOTIFICATION_CONFIRM_MESSAGES;
    // getBaseUrl picks the host from the type: ordinal 55 gets getApiBaseUrl(false, true), every
    // other type getApiBaseUrl(true, false).
    String url = getBaseUrl(type) + REQUEST;

    Request.Builder b = new Request.Builder();
    b.url(url);
    b.tag(Object.class, type);
    // Request.Builder.headers replaces every header set so far, so it must run before the
    // addHeader calls or it would drop them.
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", seq_number);
    b.addHeader("X-Authorization", authorization);
    b.method("POST", body);
    Request request = b.build();
    // longTimeoutHttpClient gives confirmation batches the 60-second timeouts, since each batch
    // can hold about 100 entries.
    longTimeoutHttpClient.newCall(request).enqueue(listener_response);
  }

  /**
   * Richiesta DELETE autenticata con body vuoto.
   */
  public void deleteRequest(final String REQUEST, NotificationType type, final Callback callback_response) {
    // Unlike most public methods, missing credentials or an empty authorization make this return
    // without calling onCancelled or the given callback, so the caller gets no signal at all.
    if (deviceId == null || password == null) return;
    if (authorization == null || authorization.isEmpty()) return;

    String seq_number = nextSequenceNumber();
    String url = getBaseUrl(type) + REQUEST;

    Request.Builder b = new Request.Builder();
    b.url(url);
    b.tag(Object.class, type);
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", seq_number);
    b.addHeader("X-Authorization", authorization);
    // DELETE is sent with an explicit zero-length body rather than none.
    b.method("DELETE", RequestBody.create(new byte[0]));
    Request request = b.build();

    //se il callback passato e' null uso il listener di default
    Call callkk = httpClient.newCall(request);
    // A null callback falls back to the inherited defaultResponseListener, which is what lets
    // confirmGroupMessages pass null.
    callkk.enqueue(callback_response == null ? defaultResponseListener : callback_response);
  }

  /**
   * Builds and enqueues a GET and returns the X-Sequence-Number it used, so callers can match the
   * response. When the credential checks fail it returns "" and sends nothing.
   */
  public String sendRequestWithSequence(final String REQUEST, final NotificationType type, final Callback callback_response) {
    if (deviceId == null || password == null) return "";
    if (authorization == null || authorization.isEmpty()) return "";

    String seq_number = nextSequenceNumber();

    Request request;

    //CASO: tipo con ordinal 79, senza X-Authorization
    if (type.ordinal() == 79) {
      // Only the type with ordinal 79 gets no X-Authorization, yet the authorization check above
      // still applies to it.
      Request.Builder b = new Request.Builder();
      b.url(getBaseUrl(type) + REQUEST);
      b.tag(Object.class, type);
      b.headers(defaultHeaders);
      b.addHeader("X-Sequence-Number", seq_number);
      request = b.build();
    }
    //CASO: GET generica
    else {
      //aggiungo header
      Request.Builder b = new Request.Builder();
      b.url(getBaseUrl(type) + REQUEST);
      b.tag(Object.class, type);
      b.headers(defaultHeaders);
      b.addHeader("X-Sequence-Number", seq_number);
      b.addHeader("X-Authorization", authorization);
      request = b.build();
    }
    // A null callback_response becomes defaultResponseListener, the same fallback deleteRequest
    // uses.
    httpClient.newCall(request).enqueue(callback_response == null ? defaultResponseListener : callback_response);
    return seq_number;
  }

  /**
   * The incoming seq_number is overwritten at once, so callers pass null. The request still gets
   * an X-Sequence-Number but never an X-Authorization header, and no credentials are checked here.
   */
  public void sendRequestWithoutSequence(String seq_number, String REQUEST, RequestBody body, NotificationType type, JsonResponseCallback listener_response) {
    seq_number = nextSequenceNumber();
    //aggiungo header
    Request.Builder b = new Request.Builder();
    b.url(getBaseUrl(type) + REQUEST);
    b.tag(Object.class, type);
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", seq_number);
    b.method("POST", body);
    Request request = b.build();
    httpClient.newCall(request).enqueue(listener_response == null ? defaultResponseListener : listener_response);
  }

  /**
   * PUT counterpart of deleteRequest: the same silent return on missing credentials and the same
   * fallback to defaultResponseListener.
   */
  public void putRequest(final String REQUEST, RequestBody body, NotificationType type, JsonResponseCallback listener_response) {
    if (deviceId == null || password == null) return;
    if (authorization == null || authorization.isEmpty()) return;
    String seq_number = nextSequenceNumber();
    //aggiungo header
    Request.Builder b = new Request.Builder();
    b.url(getBaseUrl(type) + REQUEST);
    b.tag(Object.class, type);
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", seq_number);
    b.addHeader("X-Authorization", authorization);
    b.method("PUT", body);
    Request request = b.build();
    httpClient.newCall(request).enqueue(listener_response == null ? defaultResponseListener : listener_response);
  }

  //*****************************************************************************

  //TO DEVICE
  public void setAvatarId(String avatar_id, JsonResponseCallback listener_response) {
    // POSTs {"avatar_id": ...} to /device/{deviceId}/set through the inherited postRequest;
    // setDeviceToken and both updateProfile methods use the same endpoint with other keys.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    final String REQUEST = String.format("/device/%s/set", deviceId);
    JSONObject json = new JSONObject();
    try {
      json.put("avatar_id", avatar_id);
      Log.d("DEVICESET", REQUEST + json.toString());
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_AVATAR_ID, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * A null channel returns without onCancelled. The body is {"subscribe": n}, sent by PUT to the
   * channel's activity path.
   */
  public void setChannelActivity(String channel, long subscribe, JsonResponseCallback listener_response) {
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (channel == null) return;
    final String REQUEST = String.format("/device/%s/channel/%s/activity", deviceId, channel);

    JSONObject json = new JSONObject();
    try {
      json.put("subscribe", subscribe);
      putRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_CHANNEL_SETUP, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * PUT to the group path itself with only avatar_id; a null group or avatar_id returns silently.
   */
  public void setGroupAvatarId(String avatar_id, String group, JsonResponseCallback listener_response) {
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (group == null || avatar_id == null) return;

    final String REQUEST = String.format("/device/%s/group/%s", deviceId, group);

    JSONObject json = new JSONObject();
    try {
      json.put("avatar_id", avatar_id);
      putRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************

  public void setSnsToken(String sns_token, JsonResponseCallback listener_response) {
    // Same pattern as sendRoomMessage: the mas_token query plus a helper that sends no
    // X-Authorization header.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    String endpoint = "/sns/token?mas_token=" + clientVersion;
    JSONObject json = new JSONObject();
    try {
      json.put("token", sns_token);
      if (AppContext.debugEnabled) Log.d("FIREBASELOG", "setSnsToken: " + json.toString());
      sendRequestWithoutSequence(null, endpoint, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_REQUEST_SNS, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************
  // TO DEVICE PER SALVARE TOKEN DI PUSH notification

  public void setDeviceToken(String push_token, JsonResponseCallback listener_response) {
    // A null push_token returns without onCancelled; unlike setAvatarId, only the path is logged,
    // not the body.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (push_token == null) {
      return;
    }
    final String REQUEST = String.format("/device/%s/set", deviceId);
    JSONObject json = new JSONObject();
    try {
      json.put("token", push_token);
      Log.d("DEVICESET", REQUEST);
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_TOKEN, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  // *************************************************************************

  public void setUserBlocked(String tokentag, boolean value, JsonResponseCallback listener_response) {
    // tokentag is lowercased before it goes into the path, so "Bob" and "bob" address the same
    // resource.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (tokentag == null) return;
    final String REQUEST = String.format("/device/%s/user/%s/block", deviceId, tokentag.toLowerCase());
    // Blocking is a PUT with an empty "{}" body; unblocking is a DELETE on the same path, tagged
    // as a different NotificationType.
    if (value) {
      JSONObject json = new JSONObject();
      putRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_BLOCK, listener_response);
    } else {
      //si cancella con DELETE
      deleteRequest(REQUEST, NotificationType.NOTIFICATION_SET_UNBLOCK, listener_response);
    }
  }

  //*****************************************************************************
  public void updateProfileJson(String json_profile, String device_id, String token, JsonResponseCallback listener_response) {
    //imposto le credenziali se non ancora presenti
    if (deviceId == null || password == null) {
      // The passed device_id and token are used only when no credentials exist yet; otherwise they
      // are ignored and the stored ones stay.
      deviceId = device_id;
      password = token;
      setAuthorization(password);
    }

    // deviceId is read after the credential step, so on a first call it already holds device_id.
    final String REQUEST = String.format("/device/%s/set", deviceId);

    JSONObject json_prepared = null;
    try {
      // If json_profile is not valid JSON, the JSONException is caught below and nothing is sent.
      json_prepared = new JSONObject(json_profile);
      //aggiungo la lingua
      try {
        // Adds the device locale, for example "it_IT", with any "-" turned into "_"; a failure
        // here is ignored so the profile is still posted.
        json_prepared.put("language", Locale.getDefault().toString().replace("-", "_"));
      } catch (Exception e) {
      }
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json_prepared.toString()), NotificationType.NOTIFICATION_UPDATE_PROFILE, listener_response);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  //*****************************************************************************
  public void updateProfile(String nick, String name, String email, String password, long birthdate, String sex, String device_id, String token) {
    //imposto le credenziali se non ancora presenti
    if (deviceId == null || this.password == null) {
      // The password parameter shadows the field, so this.password receives the token while the
      // parameter goes into the body as the account password.
      deviceId = device_id;
      this.password = token;
      setAuthorization(token);
    }

    final String REQUEST = String.format("/device/%s/set", deviceId);
    JSONObject json = new JSONObject();
    try {
      // Each profile field is added only when non-null and non-empty, so the server only receives
      // the fields being changed.
      if (nick != null && !nick.isEmpty()) json.put("nick", nick);
      if (name != null && !name.isEmpty()) json.put("name", name);
      if (email != null && !email.isEmpty()) json.put("email", email);
      if (password != null && !password.isEmpty()) json.put("password", password);
      // A birthdate of 0 means "not given" and leaves out the "birth" key.
      if (birthdate != 0) json.put("birth", birthdate);
      if (sex != null && !sex.isEmpty()) json.put("gender", sex);
      //aggiungo la lingua
      try {
        json.put("language", Locale.getDefault().toString().replace("-", "_"));
      } catch (Exception e) {
      }
      // null is passed as the listener, so the caller cannot observe this response.
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_NICK, null);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************

  public void setUserFollowed(String tokentag, boolean value, boolean value_notify, JsonResponseCallback listener_response) {
    // Follows by PUT, unfollows by DELETE on the same lowercased path, mirroring setUserBlocked.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (tokentag == null) return;
    final String REQUEST = String.format("/device/%s/user/%s/follow", deviceId, tokentag.toLowerCase());
    if (value) {
      JSONObject json = new JSONObject();
      if (value_notify) {
        try {
          // Inside this branch value_notify is always true, so the body becomes {"notify":true};
          // without notify the body stays "{}".
          json.put("notify", (value_notify ? true : null));
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }
      putRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_FOLLOW, listener_response);
    } else {
      deleteRequest(REQUEST, NotificationType.NOTIFICATION_SET_UNFOLLOW, listener_response);
    }
  }

  // *************************************************************************
  // TO SERVER PER COMANDI AI TOPIC
  public void subscribeSnsTopic(String topic, JsonResponseCallback listener_response) {
    // The single topic is wrapped in an array, for example "news" becomes {"topics":["news"]}; the
    // request carries mas_token but no X-Authorization.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    String endpoint = "/sns/topic/subscribe?mas_token=" + clientVersion;
    JSONObject json = new JSONObject();
    JSONArray array = new JSONArray();
    try {
      // A null topic is still put into the array, since nothing above checks it.
      array.put(topic);
      json.put("topics", array);
      if (AppContext.debugEnabled) Log.d("FIREBASELOG", "subscribeSnsTopic: " + json.toString());
      sendRequestWithoutSequence(null, endpoint, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_REQUEST_SNS, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************

  @SuppressLint("DefaultLocale")
  public void uploadFile(File file, String mimeType, final long duration, boolean recorded, boolean permanent, boolean avatar, Callback listener_response, ProgressRequestBody.ProgressListener listener_progress) {
    // Sends the file as a multipart form to /device/{deviceId}/file. It returns without any
    // callback when no MIME type can be found, and otherwise enqueues on a client built just for
    // this call. The DefaultLocale suppression covers the locale-free String.format calls.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    final String REQUEST = String.format("/device/%s/file", deviceId);

    Log.d("MIMETYPELOG", "uploadFile: mimeType: " + mimeType);
    //se mime type non passato elaboro dai dati in possesso
    if (mimeType == null || mimeType.isEmpty()) {
      try {
        String path = file.getPath();
        // The path is URL-encoded before the lookup; getFileNameMap resolves the type from the
        // name's extension, so a file without a known extension yields null.
        String file_path = URLEncoder.encode(path);
        mimeType = URLConnection.getFileNameMap().getContentTypeFor("file://" + file_path);
        Log.d("MIMETYPELOG", "uploadFile: mimeType by File: " + mimeType);
      } catch (Exception e) {
        Log.d("MIMETYPELOG", e.getMessage());
      }
    }
    // This second check also covers a lookup that threw or returned null; it returns without
    // calling listener_response or callback.
    if (mimeType == null || mimeType.isEmpty()) {
      Log.d("MIMETYPELOG", "uploadFile: mimeType NULL");
      return;
    }

    MultipartBody.Builder builder = new MultipartBody.Builder();
    builder.setType(MultipartBody.FORM);

    // Optional form fields are added only when set: a positive duration as a decimal string, and
    // each true flag as the text "true" under the key shown.
    if (duration > 0L) builder.addFormDataPart("duration", String.format("%d", duration));
    if (permanent) builder.addFormDataPart("permanent", "true");
    if (avatar) builder.addFormDataPart("avatar", "true");
    if (recorded) builder.addFormDataPart("recordered", "true");

    String filename = file.getName();
    // NFD splits accented letters into base letter plus mark, and the regex then drops every
    // non-ASCII char; for example "café.jpg" becomes "cafe.jpg".
    filename = Normalizer.normalize(filename, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

    MediaType contentType = MediaType.parse(mimeType); //parsa singolo tipo
    builder.addPart(MultipartBody.Part.createFormData("file", filename, RequestBody.create(contentType, file)));
    MultipartBody body = builder.build();

    Request.Builder b = new Request.Builder();
    b.url(getBaseUrl(NotificationType.NOTIFICATION_UPLOAD_FILE) + REQUEST);
    b.tag(Object.class, NotificationType.NOTIFICATION_UPLOAD_FILE);
    // defaultHeaders is not used, so no JSON Content-Type is sent; the multipart body supplies its
    // own content type.
    b.addHeader("Accept", "application/json");
    b.addHeader("User-Agent", sessionToken);
    b.addHeader("X-Sequence-Number", nextSequenceNumber());
    b.addHeader("X-Authorization", authorization);
    // With a progress listener, the multipart body is wrapped in ProgressRequestBody with that
    // listener; otherwise it is posted as is.
    if (listener_progress != null) {
      ProgressRequestBody progress_body = new ProgressRequestBody(body, listener_progress);
      b.method("POST", progress_body);
    } else {
      b.method("POST", body);
    }

    Request request = b.build();
    //client dedicato all'upload con timeout estesi (fino a 240 secondi)
    OkHttpClient.Builder customBuilder = httpClient.newBuilder();
    // Connect gets 120 s and read/write 240 s, with retry on connection failure; built from
    // httpClient, it shares that client's pool and dispatcher.
    customBuilder.connectTimeout(120L, TimeUnit.SECONDS);
    customBuilder.retryOnConnectionFailure(true);
    customBuilder.readTimeout(240L, TimeUnit.SECONDS);
    customBuilder.writeTimeout(240L, TimeUnit.SECONDS);
    OkHttpClient custom = customBuilder.build();

    Call call = custom.newCall(request);
    call.enqueue(listener_response);
  }

  //*****************************************************************************
  public void verifyNick(String nick, JsonResponseCallback listener_response) {
    // Needs no credentials and sends no X-Authorization; nick is appended to the path exactly as
    // given.
    final String REQUEST = "/nick/" + nick;
    NotificationType type = NotificationType.NOTIFICATION_VERIFY_NICK;
    String url = getBaseUrl(type) + REQUEST;
    Request.Builder b = new Request.Builder();
    b.url(url);
    b.tag(Object.class, type);
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", nextSequenceNumber());

    Request request = b.build();
    httpClient.newCall(request).enqueue(listener_response);
  }

  //***************************
  @Override
  public String getBaseUrl(NotificationType type) {
    //il tipo con ordinal 55 usa un url base diverso
    return (type.ordinal() == 55 ? AppContext.instance.getApiBaseUrl(false, true) : AppContext.instance.getApiBaseUrl(true, false));
  }

  /**
   * Gives the inherited sendRequest the same silent credential and authorization checks that the
   * local helpers use; sendCallInvite goes through this path.
   */
  @Override
  public void sendRequest(String seq_number, String REQUEST, RequestBody body, NotificationType type, JsonResponseCallback listener_response) {
    if (deviceId == null || password == null) return;
    if (authorization == null || authorization.isEmpty()) return;
    super.sendRequest(seq_number, REQUEST, body, type, listener_response);
  }

  @Override
  public void setAuthorization(String token) {
    // Computes the SHA-1 of the token, formats it as hex and stores two derived values. deviceId
    // must already be assigned, because clientVersion embeds it; registerDevice and the
    // updateProfile methods set it first.
    try {
      // authorization: hash SHA-1 del token in esadecimale maiuscolo
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      // getBytes uses the platform default charset. A null token throws NullPointerException here,
      // which the catch below does not handle.
      byte[] digest = md.digest(token.getBytes());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // %02x on a byte prints its unsigned value in two digits, for example -1 gives "ff" and 10
        // gives "0a", so 20 digest bytes always give 40 hex chars.
        sb.append(String.format("%02x", b));
      }
      // The same uppercased hex feeds both values: authorization becomes "SHA1 <HEX>" for the
      // header and clientVersion becomes "sha1:<deviceId>:<HEX>" for mas_token.
      authorization = String.format("SHA1 %s", sb.toString().toUpperCase());
      clientVersion = String.format("sha1:%s:%s", deviceId, sb.toString().toUpperCase());
    } catch (NoSuchAlgorithmException e) {
      // If SHA-1 is unavailable, authorization and clientVersion keep their earlier values.
      Log.e("MyServicesController", "Missing SHA-1 algorithm");
    }
  }

  //*****************************************************************************
  //*****************************************************************************
  //*****************************************************************************
  // GRUPPI
  //*****************************************************************************
  //*****************************************************************************

  public void setGroupMemberProperty(String group, String tokentag, boolean owner, boolean admin, JsonResponseCallback listener_response) {
    // Both owner and admin are always sent, so a single PUT sets both flags at once; the member
    // tokentag is lowercased.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (group == null || tokentag == null) return;
    //PUT
    final String REQUEST = String.format("/device/%s/group/%s/member/%s", deviceId, group, tokentag.toLowerCase());

    JSONObject json = new JSONObject();
    try {
      json.put("owner", owner);
      json.put("admin", admin);
      putRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  // *************************************************************************

  //*****************************************************************************


  public void confirmMessages(List<JSONObject> jsonObjects, JsonResponseCallback listener_response) {
    // Posts the given confirmation objects as JSON arrays in chunks through postConfirmation; a
    // null list returns silently, and an empty list sends nothing.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (jsonObjects == null) return;

    final String REQUEST = String.format("/device/%s/message/confirm", deviceId);

    //prepare json array
    JSONArray arr_jsons = new JSONArray();

    int v_count = 1;
    for (int i = 0; i < jsonObjects.size(); i++) {
      arr_jsons.put(jsonObjects.get(i));
      //invio a blocchi di circa 100 elementi
      if (i >= (v_count * 100)) {
        RequestBody body = RequestBody.create(jsonMediaType(), arr_jsons.toString());
        Log.d("OKHTTPLOG", "sendConfirm: " + REQUEST + " - body: " + arr_jsons.toString());
        postConfirmation(REQUEST, body, listener_response);
        //resetto
        arr_jsons = new JSONArray();
        v_count++;
      }
    }

    // Sends the leftover items; it is skipped when the list size exactly fills the last chunk, for
    // example 201 items.
    if (arr_jsons.length() > 0) {
      RequestBody body = RequestBody.create(jsonMediaType(), arr_jsons.toString());
      Log.d("OKHTTPLOG", "sendConfirm: " + REQUEST + " - body: " + arr_jsons.toString());
      postConfirmation(REQUEST, body, listener_response);
    }
  }

  /**
   * Conferma i messaggi con una DELETE su /message/, eventualmente
   * filtrata per gruppo
   *
   * @param group_name  the name of group to grant confirmation
   * @param listener_response response listener (non usato)
   */
  public void confirmGroupMessages(String group_name, JsonResponseCallback listener_response) {
    // Sends one DELETE with no body list; with a non-empty group_name the path gets
    // "?withGroup=<name>", otherwise it is the bare /device/{deviceId}/message/.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    String REQUEST = String.format("/device/%s/message/", deviceId);
    if (group_name != null && !group_name.isEmpty())
      REQUEST = String.format("%s?withGroup=%s", REQUEST, group_name);
    // Passing null makes deleteRequest use defaultResponseListener, so listener_response is never
    // called.
    deleteRequest(REQUEST, NotificationType.NOTIFICATION_CONFIRM_MESSAGES, null);
  }

  //*****************************************************************************
  public void downloadMedia(String url, Callback listener_response) {
    // Needs no credentials. A null url does nothing, and any exception, such as a resolved URL
    // that OkHttp cannot parse, is swallowed without calling listener_response.
    try {
      if (url != null) {
        String REQUEST = AppContext.instance.resolveUrl(url);
        AppLog.log("MyServicesController", "downloadMedia START: NEW URL: " + REQUEST);
        NotificationType type = NotificationType.NOTIFICATION_DOWNLOAD_FILE;
        Request.Builder b = new Request.Builder();
        // The resolved value is used as the full URL, not appended to getBaseUrl. No default or
        // authorization headers are added, only a sequence number.
        b.url(REQUEST);
        b.tag(Object.class, type);
        b.addHeader("X-Sequence-Number", nextSequenceNumber());

        Request request = b.build();
        // Downloads share pooledHttpClient's dedicated pool of up to 10 idle connections.
        pooledHttpClient.newCall(request).enqueue(listener_response);
      }
    } catch (Exception e) {
    }
  }

  //*****************************************************************************
  public void getChannelProfile(String channel, JsonResponseCallback listener_response) {
    // The channel is lowercased into the path and the profile is asked for with "?profile=true";
    // the sequence number that sendRequestWithSequence returns is discarded.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    final String REQUEST = String.format("/device/%s/channel/%s?profile=true", deviceId, channel.toLowerCase());
    sendRequestWithSequence(REQUEST, NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE, listener_response);
  }

  //*****************************************************************************
  public void getChannelMessages(String channel_url, JsonResponseCallback listener_response) {
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (channel_url == null || channel_url.isEmpty()) return;
    // The "&" joiner assumes channel_url already carries a query string; for example "/c/x?page=2"
    // becomes "/c/x?page=2&mas_token=sha1:...".
    String add = channel_url + "&mas_token=" + clientVersion;
    sendRequestWithSequence(add, NotificationType.NOTIFICATION_GET_CHANNEL_MESSAGES, listener_response);
  }

  // *************************************************************************

  /**
   * Sends the given list of contacts to the server
   *
   * @param contacts The list of contacts
   */
  public void getContacts(List<String> contacts, JsonResponseCallback listener_response) {
    // Despite the GET-style name, this POSTs the contacts as a plain JSON array of strings to
    // /device/{deviceId}/contacts/follow.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }

    final String REQUEST = String.format("/device/%s/contacts/follow", deviceId);
    JSONArray json_array = new JSONArray();
    for (String v : contacts) json_array.put(v);

    // The body is an array, not an object, for example ["a","b"].
    postRequest(REQUEST, RequestBody.create(jsonMediaType(), json_array.toString()), NotificationType.NOTIFICATION_GET_CONTACTS, listener_response);
  }

  // *************************************************************************

  //*****************************************************************************

  public void getGroupProfile(String group_name, boolean with_profile, JsonResponseCallback listener_response) {
    // A null group_name returns without onCancelled; the group name is used in the path as given.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (group_name == null) return;

    final String url = String.format("/device/%s/group/%s", deviceId, group_name);
    String profile = null;
    NotificationType notification_type = NotificationType.NOTIFICATION_GET_GROUP_BASIC_PROFILE;
    // with_profile changes both the query suffix and the NotificationType, so the response is told
    // apart from a basic-profile response by its tag.
    if (with_profile) {
      profile = "?profile=true";
      notification_type = NotificationType.NOTIFICATION_GET_GROUP_PROFILE;
    }
    sendRequestWithSequence(profile == null ? url : url + profile, notification_type, listener_response);
  }

  //*****************************************************************************
  public void getSponsorSettings(int mcc, int mnc, JsonResponseCallback listener_response) {
    // The debug log runs before the credential check, so it also appears for calls that are then
    // cancelled.
    if (AppContext.debugEnabled)
      Log.e("SPONSORLOG", "getSponsorSettings mcc:" + mcc + " mnc: " + mnc);
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    // Locale.ENGLISH keeps mcc and mnc in ASCII digits, for example
    // "/device/abc/zero-rating/features?mcc=222&mnc=1".
    final String REQUEST = String.format(Locale.ENGLISH, "/device/%s/zero-rating/features?mcc=%d&mnc=%d", deviceId, mcc, mnc);
    sendRequestWithSequence(REQUEST, NotificationType.NOTIFICATION_GET_SPONSOR_SETTINGS, listener_response);
  }

  //*****************************************************************************
  public void getUserBasicProfile(String tokentag, JsonResponseCallback listener_response) {
    // tokentag is lowercased so the path matches the other user endpoints.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (tokentag == null) return;
    final String REQUEST = String.format("/device/%s/user/%s", deviceId, tokentag.toLowerCase());
    sendRequestWithSequence(REQUEST, NotificationType.NOTIFICATION_GET_USER_BASIC_PROFILE, listener_response);
  }

  //*****************************************************************************
  //REGISTRAZIONE DEVICE

  public void registerDevice(String device, String token, int mcc, int mnc) {
    // Either argument null returns with no callback. When credentials already exist they are kept,
    // and device/token only affect nothing but the early null check.
    if (device == null || token == null) return;
    if (deviceId == null || password == null) {
      this.deviceId = device;
      this.password = token;
      setAuthorization(token);
    }
    final String REQUEST = String.format(Locale.ENGLISH, "/device/%s?mcc=%d&mnc=%d", deviceId, mcc, mnc);
    // The response goes to the inherited defaultResponseListener, since this method takes no
    // listener of its own.
    sendRequestWithSequence(REQUEST, NotificationType.NOTIFICATION_GET_USER_INFO, defaultResponseListener);
  }

  //*****************************************************************************
  public void getUserProfile(String tokentag, JsonResponseCallback listener_response) {
    // The path has a slash before the query, "/user/<tag>/?profile=true", unlike
    // getUserBasicProfile.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (tokentag == null) return;
    final String REQUEST = String.format("/device/%s/user/%s/?profile=true", deviceId, tokentag.toLowerCase());
    sendRequestWithSequence(REQUEST, NotificationType.NOTIFICATION_GET_USER_PROFILE, listener_response);
  }

  //*****************************************************************************

  public void sendCallInvite(List<String> users, boolean isグループコール, long req_id, String channel_name, String password, String topic, boolean audio_only, long sent, JsonResponseCallback listener_response) {
    // The password parameter shadows the field, so the credential check must use this.password;
    // the parameter is the channel password placed in the body.
    if (deviceId == null || this.password == null) {
      callback.onCancelled();
      return;
    }
    if (users == null || channel_name == null) return;

    final String REQUEST = String.format("/device/%s/message", deviceId);
    // req_id in decimal becomes the X-Sequence-Number, so the response can be matched to the
    // caller's own id.
    final String seq_number = String.format(Locale.ENGLISH, "%d", req_id);

    JSONObject json = new JSONObject();
    try {
      JSONArray array = new JSONArray();
      for (String user : users) {
        array.put(user);
      }
      json.put("type", "call");
      json.put("sent", sent);
      json.put("channel", channel_name);
      if (password != null) json.put("password", password);

      json.put("topic", topic);

      // With the group flag only the first user is sent as target_group; an empty users list makes
      // JSONArray.get(0) throw, which is caught below, and nothing is sent.
      if (isグループコール) json.put("target_group", array.get(0));
      else json.put("targets", array);

      if (audio_only) json.put("audio_only", true);
      json.put("no_confirm", true);
      // Goes through the overridden sendRequest with a null listener, so listener_response is not
      // called.
      sendRequest(seq_number, REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_INVITE_USERS, null);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************
  //SHARE

  public void sendShareInvite(List<String> users, String channel_name, String password, String topic, long sent, JsonResponseCallback listener_response) {
    // Unlike sendCallInvite, every user is always sent under "targets" and the request goes
    // through postRequest with the caller's listener.
    if (deviceId == null || this.password == null) {
      callback.onCancelled();
      return;
    }
    if (channel_name == null) return;
    final String REQUEST = String.format("/device/%s/message", deviceId);

    JSONObject json = new JSONObject();
    try {
      JSONArray array = new JSONArray();
      for (String user : users) {
        array.put(user);
      }
      json.put("type", "share");
      json.put("sent", sent);
      json.put("channel", channel_name);
      if (password != null) json.put("password", password);
      json.put("topic", topic);
      json.put("targets", array);
      json.put("no_confirm", true);
      // Uses the same NotificationType as call invites, so responses to both share one tag.
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_INVITE_USERS, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  // *************************************************************************
  // SERVER PER INVIO MESSGGI AI TOPIC

  public void notifySnsTopic(String topic, JSONObject jsonObject, JsonResponseCallback listener_response) {
    // The caller's JSONObject is nested under "message"; like the other /sns calls, the request
    // carries mas_token but no X-Authorization.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    String endpoint = "/sns/topic/notify?mas_token=" + clientVersion;
    JSONObject json = new JSONObject();
    try {
      json.put("topic",topic);
      json.put("message",jsonObject);
      if (AppContext.debugEnabled) Log.d("FIREBASELOG", "notifySnsTopic: " + json.toString());
      sendRequestWithoutSequence(null, endpoint, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_REQUEST_SNS, listener_response);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************
  public void removeGroup(String group, JsonResponseCallback listener_response) {
    // DELETE on the group path; a null group returns without onCancelled.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (group == null) return;
    final String REQUEST = String.format("/device/%s/group/%s", deviceId, group);
    //Chiamata DELETE
    deleteRequest(REQUEST, NotificationType.NOTIFICATION_REMOVE_GROUP, listener_response);
  }

  //*****************************************************************************
  public void removeGroupMember(String groupname, String member, JsonResponseCallback listener_response) {
    // Unlike setGroupMemberProperty, the member is used in the path as given, not lowercased.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (groupname == null || member == null) return;
    //Chiamata DELETE
    final String REQUEST = String.format("/device/%s/group/%s/member/%s", deviceId, groupname, member);
    deleteRequest(REQUEST, NotificationType.NOTIFICATION_REMOVE_GROUP_MEMBER, listener_response);
  }

  //*****************************************************************************
  public void unregisterDevice(boolean close, boolean devices) {
    // close is sent under "all" and devices under "account"; the null listener leaves the response
    // unobserved.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    final String REQUEST = String.format("/device/%s/unregister", deviceId);
    JSONObject json = new JSONObject();
    try {
      // Both booleans are always sent, so the server receives explicit false values too.
      json.put("all", close);
      json.put("account", devices);
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_SET_UNREGISTER, null);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************
  //CANCEL
  public void cancelInvite(List<String> users, boolean isグループコール, JsonResponseCallback listener_response) {
    // Builds the same targets or target_group shape as sendCallInvite, with type "cancel"; an
    // empty list with the group flag likewise throws in array.get(0) and is caught.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (users == null) return;

    final String REQUEST = String.format("/device/%s/message", deviceId);

    JSONObject json = new JSONObject();
    try {
      JSONArray array = new JSONArray();
      for (String user : users) {
        array.put(user);
      }
      json.put("type", "cancel");
      // Only the first user is used in group mode.
      if (isグループコール) json.put("target_group", array.get(0));
      else json.put("targets", array);
      json.put("no_confirm", true);
      postRequest(REQUEST, RequestBody.create(jsonMediaType(), json.toString()), NotificationType.NOTIFICATION_INVITE_USERS, null);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  //*****************************************************************************

  //*****************************************************************************
  public void sendChatMessage(JSONObject json, String seq, JsonResponseCallback listener_response) {
    // The body is built before the authorization check, so with a null authorization the method
    // returns with no callback and no request.
    if (deviceId == null || password == null) {
      callback.onCancelled();
      return;
    }
    if (json == null) return;
    final String REQUEST = String.format("/device/%s/message", deviceId);
    RequestBody body = RequestBody.create(jsonMediaType(), json.toString());
    if (authorization == null) return;
    // A caller-supplied seq is kept as the X-Sequence-Number, so a resend can reuse the same
    // number; null draws a new one.
    final String seq_number = (seq == null ? nextSequenceNumber() : seq);
    NotificationType notification_type = NotificationType.NOTIFICATION_CHAT;
    //uso un client autonomo
    Request.Builder b = new Request.Builder();
    b.url(getBaseUrl(notification_type) + REQUEST);
    b.tag(Object.class, notification_type);
    b.headers(defaultHeaders);
    b.addHeader("X-Sequence-Number", seq_number);
    b.addHeader("X-Authorization", authorization);
    b.method("POST", body);
    Request request = b.build();
    // listener_response is passed as is, with no fallback to defaultResponseListener as in the
    // other helpers.
    messageHttpClient.newCall(request).enqueue(listener_response);
  }
}
