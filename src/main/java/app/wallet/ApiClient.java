/*
 * Prepares the HTTP setup that WalletManager reads directly: a token built from an id and a SHA-1
 * of a key, a JSON content-type header set, a base URL, and an OkHttp client with 15-second
 * timeouts. The client's RetryInterceptor repeats a call after exceptions or 5xx replies, pausing
 * between attempts. It returns the first reply under 500, returns the last 5xx reply, or rethrows
 * the last exception.
 */
package app.wallet;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.chat.AppContext;

public class ApiClient {

    public String baseUrl;

    public OkHttpClient okHttpClient;

    public Headers headers;

    public String token;

    public class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (AppContext.debugEnabled)
                Log.d("OKHTTPLOG-WALLETLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s",
                        request.method(), request.headers().get("X-Sequence-Number"), request.url()));
            // These pauses follow failed attempts 1 to 3, and later indexes fall outside the array
            // and keep the 1000 ms default, so five straight 5xx replies wait
            // 300+500+600+1000+1000 = 3400 ms in total.
            int[] retryDelays = {300, 500, 600};
            boolean responseOK = false;
            Response response = null;
            int tryCount = 0;

            // up to 5 attempts, repeated on exceptions and 5xx responses
            while (!responseOK && tryCount < 5) {
                try {
                    // OkHttp refuses another proceed on the same chain while an earlier response
                    // is still open, so a 5xx reply kept from the previous round is closed first.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(request);
                    // Any status below 500, 4xx included, ends the loop and is handed back
                    // unchanged.
                    responseOK = (response.code() < 500);
                    if (AppContext.debugEnabled)
                        Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: response: " + response.message());
                } catch (Exception e) {
                    if (AppContext.debugEnabled)
                        Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: exception: " + e.getMessage());
                    // An exception is only rethrown on the last attempt. Otherwise the last 5xx
                    // response is returned.
                    if (tryCount + 1 >= 5 && response == null)
                        throw e;
                }
                finally {
                    // Runs after both a 5xx reply and a caught exception, so every failed attempt
                    // sleeps and advances the counter, the fifth included.
                    if (!responseOK) {
                        if (AppContext.debugEnabled)
                            Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: Request is not successful - " + tryCount);

                        int sleepDelay = 1000;
                        try {
                            sleepDelay = retryDelays[tryCount];
                        } catch (Exception e) {}

                        if (AppContext.debugEnabled)
                            Log.e("OKHTTPLOG-WALLETLOG", "RetryInterceptor: sleep: " + String.valueOf(sleepDelay));
                        try {
                            Thread.sleep(sleepDelay);
                        } catch (InterruptedException e) {}

                        if (AppContext.debugEnabled)
                            Log.e("OKHTTPLOG-WALLETLOG", "Request proceed: " + tryCount);
                        tryCount++;
                    }
                }
            }

            return response;
        }
    }

    /**
     * The token has the shape "sha1:" + masId + ":" + 40 uppercase hex digits of the SHA-1 of
     * masKey's bytes in the platform default charset, e.g. masId "42" gives "sha1:42:" followed by
     * those digits.
     */
    public ApiClient(String masId, String masKey, String baseUrl) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(masKey.getBytes());
        StringBuilder hexHash = new StringBuilder();
        for (byte aDigest : digest) {
            // %02x prints a negative byte as its unsigned value, so each of the 20 digest bytes
            // becomes exactly two digits.
            hexHash.append(String.format("%02x", aDigest));
        }
        token = String.format("sha1:%s:%s", masId, hexHash.toString().toUpperCase());
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.addInterceptor(new RetryInterceptor());
        okHttpClient = clientBuilder.build();
        Headers.Builder builder = new Headers.Builder();
        builder.add("content-type", "application/json");
        headers = builder.build();
        this.baseUrl = baseUrl;
    }
}
