package app.quiz;

import android.util.Log;

import app.chat.AppContext;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import k.Headers;
import k.Interceptor;
import k.MediaType;
import k.OkHttpClient;
import k.Request;
import k.Response;
import k.k0.g.RealInterceptorChain;

/**
 * Holds the base URL, the shared HTTP client with retries, JSON headers, and a one-way cancelled
 * flag for quiz requests.
 */
public class QuizServicesController {

    public String url;
    public OkHttpClient client;
    public Headers headers;
    public boolean cancelled;
    public String cacheKey;

    public QuizServicesController(String cachePrefix, String token, String baseUrl) throws Exception {
        // getBytes uses the platform default charset, so the key is built from the token's bytes
        // in that charset.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(token.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }

        // The key is the prefix plus the uppercase hex SHA-1, e.g. "sha1:p:" followed by 40 hex
        // characters.
        cacheKey = String.format("sha1:%s:%s", cachePrefix, sb.toString().toUpperCase());
        this.cancelled = false;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // All three client timeouts are set to 15 seconds.
        builder.c(15, TimeUnit.SECONDS);
        builder.d(15, TimeUnit.SECONDS);
        builder.b(15, TimeUnit.SECONDS);
        builder.a(new RetryInterceptor());
        this.client = new OkHttpClient(builder);

        Headers.Builder builder_k = new Headers.Builder();
        builder_k.a("content-type", "application/json");
        this.headers = new Headers(builder_k);

        this.url = baseUrl;
    }


    public static MediaType jsonMediaType() {
        return MediaType.b("application/json; charset=utf-8");
    }
    /**
     * Cancelling is idempotent; the client work is done on a background executor so the caller
     * does not block.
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
                myself.client.F.a();
            }
        });
    }

    public class RetryInterceptor implements Interceptor {

        public RetryInterceptor() {

        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = ((RealInterceptorChain)chain).request;

            Response response = null;
            //Configure your delay strategy here
            int[] delayStrategyValues = new int[] {300, 500, 600};

            int tryCount = 0;
            boolean responseOK = true;
            int maxRetry = 5;  //5 times

            if(AppContext.debugEnabled) {
                Log.d("OKHTTPLOG-QUIZLOG", String
                        .format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                                request.method, request.headers.c("X-Sequence-Number"), request.url));
            }

            while (responseOK && tryCount < maxRetry) {
                int retryDelayMillis = 1000;
                try {
                    //Push request to the chain
                    response = ((RealInterceptorChain)chain).proceed(request);

                    //If server is dead then reties the request again.
                    responseOK = response.code >= 500;

                    if(AppContext.debugEnabled) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: response: " + response.q);
                    }
                } catch (Exception e) {
                    if(AppContext.debugEnabled) {
                        Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: exception: " + e.getMessage());
                    }
                    // An exception is thrown on only when the last try fails and no earlier
                    // response exists; otherwise the loop continues.
                    if(tryCount >= (maxRetry - 1) && response == null) {
                        throw e;
                    }
                } finally {
                    //This final block executes every time
                    if(responseOK) {
                        if(AppContext.debugEnabled) {
                            Log.e("OKHTTPLOG-QUIZLOG", "RetryInterceptor: Request is not successful - " + tryCount);
                        }

                        try {
                            // Indexes past the 3 listed delays throw and keep the default 1000 ms,
                            // e.g. tryCount 3 sleeps 1000.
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
                    tryCount++;
                }
            }

            return response;
        }
    }
}
