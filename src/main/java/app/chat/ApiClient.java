/*
 * Sends JSON POST requests through one shared OkHttp client and turns replies into Notification
 * objects, which reach a single ApiCallback on the main thread. The constructor updates the Play
 * Services security provider and builds the client with 60 s timeouts, a response cache and two
 * interceptors. It also sets the default headers and an empty authorization. Each request carries
 * the default headers plus a sequence number and the authorization value; when no listener is
 * passed, the built-in listener parses the reply. Replies with status 409 are retried up to three
 * more times after a randomized wait.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.Notification;
import app.media.Notification.NotificationType;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    public OkHttpClient httpClient;
    public String baseUrl;
    /**
     * Incremented for every generated sequence number and never reset.
     */
    public long sequenceCounter = 0L;
    /**
     * Sent as X-Authorization on every request; the constructor starts it as an empty string.
     */
    public String authorization;
    public String clientVersion;
    public String sessionToken;

    public Headers defaultHeaders;
    public JsonResponseCallback defaultResponseListener;
    /**
     * Must be set before any reply reaches the default listener, whose posted runnables call it
     * without a null check.
     */
    public ApiCallback callback;

    public ApiClient(Context context) {
        // A failure to update the security provider is only printed, and construction goes on.
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // Usar cliente OkHttp customizado
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        // Application interceptors run in the order added, so the logging one wraps the retry one
        // and its measured time includes every retry and wait.
        builder.addInterceptor(new LoggingInterceptor());
        builder.addInterceptor(new RetryInterceptor());
        // Replies are cached in the app cache folder, up to 10 * 1024 * 1024 = 10,485,760 bytes.
        builder.cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024L));

        httpClient = builder.build();

        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("Accept", "application/json");
        headerBuilder.add("Content-Type", "application/json");
        defaultHeaders = headerBuilder.build();

        setAuthorization("");
        defaultResponseListener = new JsonResponseCallback() {
            @Override
            public void onRequestError(RequestException error, Object tag, NotificationType requestType) {
                Log.d("http", "onHttpError");
                Notification notification = new Notification();
                notification.type = Notification.typeFromOrdinal(requestType.ordinal());
                notification.error = error;
                // Delivery is posted to the main looper, so ApiCallback.onResponse runs on the UI
                // thread whatever thread OkHttp reports on.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(notification);
                    }
                });
            }

            @Override
            public void onResponseSuccess(Object response, NotificationType requestType) throws JSONException {
                Log.d("http", "onSuccess: " + response);
                JSONObject jsonResponse = new JSONObject();
                // Only a response whose class is exactly JSONObject yields a notification; any
                // other response is logged and dropped with no callback.
                if (response.getClass() == JSONObject.class) {
                    jsonResponse = (JSONObject)response;
                    JSONObject jsonHeader = new JSONObject();
                    if (jsonResponse.has("header")) {
                        jsonHeader = jsonResponse.getJSONObject("header");
                    }

                    Notification notification = new Notification();
                    notification.type = Notification.typeFromOrdinal(requestType.ordinal());
                    if (jsonResponse.has("body")) {
                        // The raw body is kept whatever its JSON type, so array or string bodies
                        // still reach the callback through this field.
                        notification.body = jsonResponse.get("body");
                    }
                    // The body fields are read only when the body key is present and holds an
                    // object.
                    if (jsonResponse.has("body") && jsonResponse.get("body").getClass() == JSONObject.class) {
                        JSONObject jsonBody = jsonResponse.getJSONObject("body");
                        if (jsonBody.has("id")) {
                            notification.id = jsonBody.getLong("id");
                        }
                        if (jsonBody.has("device_id")) {
                            notification.deviceId = jsonBody.getString("device_id");
                        }
                        if (jsonBody.has("nick")) {
                            notification.nick = jsonBody.getString("nick");
                        }
                        if (jsonBody.has("password")) {
                            notification.password = jsonBody.getString("password");
                        }
                        if (jsonBody.has("name")) {
                            notification.name = jsonBody.getString("name");
                        }
                        if (jsonBody.has("avatar_id")) {
                            notification.avatarId = jsonBody.getString("avatar_id");
                        }
                        if (jsonBody.has("email")) {
                            notification.email = jsonBody.getString("email");
                        }
                        if (jsonBody.has("phone")) {
                            notification.phone = jsonBody.getString("phone");
                        }
                        if (jsonBody.has("terms_revision")) {
                            notification.termsRevision = jsonBody.getString("terms_revision");
                        }
                        if (jsonBody.has("new_terms")) {
                            // getJSONObject throws JSONException when new_terms is not an object;
                            // the exception leaves this method before the post below, so no
                            // notification is delivered.
                            JSONObject jsonNewTerms = jsonBody.getJSONObject("new_terms");
                            if (jsonNewTerms.has("revision")) {
                                notification.newTermsRevision = jsonNewTerms.getString("revision");
                            }
                            if (jsonNewTerms.has("url")) {
                                notification.newTermsUrl = jsonNewTerms.getString("url");
                            }
                        }
                        if (jsonBody.has("no_account_password")) {
                            notification.noAccountPassword = jsonBody.getBoolean("no_account_password");
                        }
                        if (jsonBody.has("guest")) {
                            notification.guest = jsonBody.getBoolean("guest");
                        }
                    }

                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(notification);
                        }
                    });
                }
            }

        };
    }

    /**
     * Builds a new MediaType for UTF-8 JSON on each call.
     */
    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Returns the same baseUrl for every request type; sendRequest appends the URL by plain
     * concatenation, so base "x/api" and url "/login" give "x/api/login".
     */
    public String getBaseUrl(NotificationType requestType) {
        return baseUrl;
    }

    public String nextSequenceNumber() {
        sequenceCounter += 1;
        // Joins the counter and the current epoch milliseconds with no separator, e.g. counter 5
        // at 1234 ms gives "51234"; the English locale keeps the digits ASCII.
        String sequence = String.format(Locale.ENGLISH, "%d%d", sequenceCounter, System.currentTimeMillis());
        return sequence;
    }

    public void sendRequest(String tag, String url, RequestBody body, NotificationType requestType, JsonResponseCallback listener) {
        // A non-null tag is sent unchanged as the sequence number; null makes a fresh one.
        String sequenceNumber = tag;
        if (tag == null) {
            sequenceNumber = nextSequenceNumber();
        }

        Request.Builder builder = new Request.Builder();
        builder.url(getBaseUrl(requestType) + url);
        // The request type is attached as the request's tag under Object.class, so it travels with
        // the Call and can be read back from the Request.
        builder.tag(Object.class, requestType);
        // headers() replaces every header, so it must come before the addHeader calls or it would
        // drop them.
        builder.headers(defaultHeaders);
        builder.addHeader("X-Sequence-Number", sequenceNumber);
        builder.addHeader("X-Authorization", authorization);
        // body must not be null, since OkHttp requires a body for POST.
        builder.method("POST", body);
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        // A null listener falls back to the shared default listener, which posts results to
        // callback.
        if (listener == null) {
            listener = defaultResponseListener;
        }
        // enqueue runs the call on OkHttp's dispatcher threads, so this method returns at once.
        call.enqueue(listener);
    }

    public void sendRequestWithoutSequence(String url, RequestBody body, NotificationType requestType, JsonResponseCallback listener) {
        // A null tag makes sendRequest generate a sequence number, so the X-Sequence-Number header
        // is still sent.
        sendRequest(null, url, body, requestType, listener);
    }

    /** Authenticated POST of a JSON body with a new sequence number. */
    public void postRequest(String url, RequestBody body, NotificationType requestType, JsonResponseCallback listener) {
        sendRequest(null, url, body, requestType, listener);
    }

    /**
     * Retries only on HTTP 409, at most three times after the first attempt. It sleeps on the
     * calling OkHttp thread between tries and returns the last response whatever its status.
     */
    public class RetryInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            double[] gaussianNumbers  = {1000.,1000.,3000.} ;
            Random rand = new Random();
            int tryCount = 0;
            // Each retry closes the previous response before calling proceed() again.
            while (!response.isSuccessful() && response.code() == 409 && tryCount < 3) {
                try {
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                            request.method(), request.headers().get("X-Sequence-Number"), request.url()));
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG", "Request is not successful - " + tryCount);
                    // The wait is drawn from a Gaussian with a standard deviation of 200 ms,
                    // centred on 1000, 1000 and then 3000 ms. It is made positive, capped at 3000
                    // and floored at 300, e.g. a draw of 0.5 on the first retry gives 1100 ms, and
                    // a draw of 1.0 on the third gives 3200, capped to 3000.
                    int sleepTime = (int) Math.min(Math.abs(rand.nextGaussian() * 200 + gaussianNumbers[tryCount]), 3 * 1000);
                    sleepTime = Math.max(sleepTime, 300);
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG", "Request sleep: " + sleepTime);
                    Thread.sleep(sleepTime);
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG", "Request proceed: " + tryCount);
                    response.close();
                    response = chain.proceed(request);
                    tryCount ++;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            return response;
        }

    }

    public class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Logs method, sequence number and URL before the call and the elapsed time after it,
            // only while AppContext.debugEnabled is set; the response passes through unchanged.
            Request request = chain.request();

            long t1 = System.nanoTime();
            if (AppContext.debugEnabled) Log.d("OKHTTPLOG", String.format("Sending %s request X-Sequence-Number: %s - url: %s",
                    request.method(), request.headers().get("X-Sequence-Number"), request.url()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            if (AppContext.debugEnabled) Log.d("OKHTTPLOG", String.format("Received response for %s X-Sequence-Number: %s url: %s in %.1fms",
                    request.method(), request.headers().get("X-Sequence-Number"), response.request().url(), (t2 - t1) / 1e6d));

            return response;
        }

    }

    /**
     * Receives parsed replies and errors from the default listener, always on the main thread.
     */
    static public interface ApiCallback {
        void onResponse(Notification response);
        void onCancelled();
    }
    /**
     * Affects only requests built after this call, since sendRequest reads the field each time.
     */
    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
