/*
 * Wraps an OkHttp client for the poll service. The constructor derives a signed key, builds a
 * client with 15-second timeouts and a retry interceptor, and fixes JSON and User-Agent headers.
 * requestMatch queues asynchronous GETs to the callback until finish sets cancelled and cancels
 * every call. RetryInterceptor re-sends a request while the server answers 5xx or the call throws,
 * for up to five attempts.
 */
package app.quiz;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.media.Notification;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PollServicesController {
    public String signedKey;
    public boolean cancelled;

    public OkHttpClient client;
    public Headers headers;
    public String baseUrl;

    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    public PollServicesController(String appKey, String secretKey, String baseUrl) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] rawSaltedPass = md.digest(secretKey.getBytes());
        StringBuilder hexSaltedPass = new StringBuilder();
        for (byte b: rawSaltedPass)
            hexSaltedPass.append(String.format("%02x", b));
        // The secret is SHA-1 hashed using the platform default charset. Its 20 bytes become 40
        // lowercase hex digits, which are then upper-cased, giving sha1:<appKey>:<40 upper-case
        // hex digits>.
        this.signedKey = String.format("sha1:%s:%s", appKey, hexSaltedPass.toString().toUpperCase());
        this.cancelled = false;

        // timeouts of 15 seconds and the retry interceptor
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        // It is added as an application interceptor, so it sees each call once and can call
        // proceed repeatedly for its retries.
        builder.addInterceptor(new RetryInterceptor());
        this.client = builder.build();

        // set the user default headers
        String ua = String.format(Locale.ENGLISH, "%s/%s (Android/%d)",
                AppContext.instance.settings.appNameId,
                AppContext.instance.settings.appVersion,
                Build.VERSION.SDK_INT);
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("content-type", "application/json");
        // The agent string reads the app name and version from AppContext settings, so
        // AppContext.instance must exist before construction. Its form is name/version
        // (Android/sdk).
        headerBuilder.add("User-Agent", ua);
        headers = headerBuilder.build();

        this.baseUrl = baseUrl;
    }

    public void finish() {
        // Runs once; cancelled also blocks any further requestMatch calls.
        if (cancelled) return;
        cancelled = true;
        // cancelAll runs on a fresh single-thread executor, so finish returns without waiting for
        // the dispatcher.
        Executor singleExecutor = Executors.newSingleThreadExecutor();
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppContext.debugEnabled) Log.d("OKHTTP-POLLLOG", "PollServicesController->finish()");
                client.dispatcher().cancelAll();
            }
        });
    }

    public void requestMatch(String projectCode, JsonResponseCallback callback) {
        if (cancelled) return;
        // projectCode is appended as given, so it must already be URL-safe.
        String path = "/poll/match?skey=" + projectCode;

        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + path);
        builder.headers(headers);
        builder.get();
        // The notification type is stored as a tag keyed by Object.class, so it can be read back
        // from the Request with tag(Object.class).
        builder.tag(Object.class, Notification.NotificationType.NOTIFICATION_POLL);
        final Request request = builder.build();
        // debug
        Log.d("POLLLOG", request.toString());
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    public class RetryInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (AppContext.debugEnabled) Log.d("OKHTTPLOG-POLLLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s", request.method(),
                    request.headers().get("X-Sequence-Number"),
                    request.url()));
            Response response = null;
            boolean responseOK = false;

            // Only the first three failures have a delay here. Later indexes throw and fall back
            // to 1000 ms, so the waits are 300, 500, 600, 1000 and 1000 ms, 3.4 s in the worst
            // case.
            int[] retryDelay = {300, 500, 600};
            int tryCount = 0;
            int tryLimit = 5;

            while (!responseOK && tryCount < tryLimit) {
                try {
                    // The previous 5xx response is closed before the next attempt so its
                    // connection is released.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);
                    // Any status under 500, 4xx included, ends the loop and is returned.
                    responseOK = response.code() < 500;
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: response: " + response.message());
                }
                catch (Exception e) {
                    if (AppContext.debugEnabled) Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: exception: " + e.getMessage());

                    // on the last attempt without any response, propagate the error
                    if (tryCount >= tryLimit - 1 && response == null) {
                        throw e;
                    }
                }
                finally {
                    // This also runs after the final failure, even when it rethrows, so a last
                    // failed attempt still waits before leaving.
                    if (!responseOK) {
                        if (AppContext.debugEnabled) {
                            Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: " +
                                    "Request is not successful - " + tryCount);
                        }

                        int sleepTime = 1000;
                        try {
                            sleepTime = retryDelay[tryCount];
                        }
                        catch (Exception ignore) {}
                        if (AppContext.debugEnabled) Log.e("OKHTTPLOG-POLLLOG", "RetryInterceptor: sleep: " + sleepTime);
                        try {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException ignore) {}

                        if (AppContext.debugEnabled) Log.e("OKHTTPLOG-POLLLOG", "Request proceed: " + tryCount);

                        tryCount++;
                    }
                }
            }
            // After five 5xx answers, the last response is returned open rather than as an error.
            return response;
        }
    }
}
