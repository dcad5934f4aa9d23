/*
 * Declares the two analytics endpoints as Retrofit calls relative to the base URL, each sending
 * the API key in the X-Api-Key header; uploadFacts expects a body already gzip-compressed, as its
 * fixed headers state.
 */
package tv.ip.analytics.network;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import tv.ip.analytics.model.Config;

public interface NetworkApi {
  int initialValue = 0;

  @Headers({
      "Content-Encoding: gzip",
      "Content-Type: application/x-ndjson"
  })
  @POST("fact")
  Call<Object> uploadFacts(@Header("X-Api-Key") String key, @Body RequestBody body);

  @GET("config")
  Call<Config> fetchConfig(@Header("X-Api-Key") String key);

  public final class Companion {
    /**
     * Set by each ApiClient constructor to the Retrofit it built; null until the first one runs.
     */
    public static Retrofit retrofit;
    public static final Companion INSTANCE = new Companion();
  }
}
