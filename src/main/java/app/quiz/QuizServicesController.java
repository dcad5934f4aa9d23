/*
 * Sets up the HTTP access used for quiz requests: a SHA-1 based cache key from the token, an
 * OkHttp client with 15-second timeouts and a retry interceptor, default JSON headers and the base
 * URL. Callers build requests from url and headers and enqueue them on client, checking cancelled
 * first. cancel sets that flag once and aborts all queued and running calls on a background
 * thread.
 */
package app.quiz;

import android.util.Log;

import app.chat.AppContext;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QuizServicesController {

    public String url;
    public OkHttpClient client;
    public Headers headers;
    public boolean cancelled;
    public String cacheKey;

    public QuizServicesController(String cachePrefix, String token, String baseUrl) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(token.getBytes());
        StringBuilder sb = new StringBuilder();
        // Each of the 20 digest bytes becomes two hex digits, and Formatter prints a negative byte
        // as its unsigned value, so the string is always 40 characters long.
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }

        // Gives keys of the form sha1:<cachePrefix>:<40 upper-case hex digits>, one for each
        // prefix and token pair.
        cacheKey = String.format("sha1:%s:%s", cachePrefix, sb.toString().toUpperCase());
        this.cancelled = false;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.connectTimeout(15, TimeUnit.SECONDS);
        // Added as an application interceptor, so each enqueued call passes through the retry loop
        // once, with every retry made inside that same call.
        builder.addInterceptor(new RetryInterceptor());
        this.client = builder.build();

        Headers.Builder builder_k = new Headers.Builder();
        builder_k.add("content-type", "application/json");
        this.headers = builder_k.build();

        this.url = baseUrl;
    }


    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }
    /**
     * Later calls return at once. The flag is set before cancelAll is handed to a new
     * single-thread executor, so loadWinners stops sending immediately, even before the running
     * calls are aborted.
     */
    public void cancel() {

        if (this.cancelled)
            return;

        this.cancelled = true;

        final QuizServicesController myself = this;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(AppContext.debugEnabled) {
                    Log.d("OKHTTP-QUIZLOG", "QuizServicesController->finish()");
                }
                myself.client.dispatcher().cancelAll();
            }
        });
    }

    public class RetryInterceptor implements Interceptor {

        public RetryInterceptor() {

        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Response response = null;
            //Configure your delay strategy here
            int[] delayStrategyValues = new int[] {300, 500, 600};

            int tryCount = 0;
            boolean retryNeeded = true;
            int maxRetry = 5;  //5 times

            if(AppContext.debugEnabled) {
                Log.d("OKHTTPLOG-QUIZLOG", String
                        .format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                                request.method(), request.headers().get("X-Sequence-Number"), request.url()));
            }

            while (retryNeeded && tryCount < maxRetry) {
                int retryDelayMillis = 1000;
                try {
                    // An earlier 5xx response is closed before the next attempt so that its
                    // connection is released.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    //Push request to the chain
                    response = chain.proceed(request);

                    //If server is dead then reties the request again.
                    retryNeeded = response.code() >= 500;

                    if(AppContext.debugEnabled) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: response: " + response.message());
                    }
                } catch (Exception e) {
                    if(AppContext.debugEnabled) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: exception: " + e.getMessage());
                    }
                    // An exception is thrown on only when the last try fails; otherwise the loop
                    // continues.
                    if(tryCount >= (maxRetry - 1) && response == null) {
                        throw e;
                    }
                } finally {
                    //This final block executes every time
                    if(retryNeeded) {
                        if(AppContext.debugEnabled) {
                            Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: Request is not successful - " + tryCount);
                        }

                        try {
                            retryDelayMillis = delayStrategyValues[tryCount];
                        } catch (Exception e) {
                            // Keep the default delay when the strategy has no value for this try
                        }

                        if(AppContext.debugEnabled) {
                            Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: sleep: " + retryDelayMillis);
                        }

                        try {
                            Thread.sleep(retryDelayMillis);
                        } catch (InterruptedException e) {
                            // ignored
                        }

                        if(AppContext.debugEnabled) {
                            Log.e("OKHTTPLOG-QUIZLOG", "Request proceed: " + tryCount);
                        }
                    }
                    // Counts every attempt, success or failure, so the loop never runs more than
                    // maxRetry times.
                    tryCount++;
                }
            }

            return response;
        }
    }
}
