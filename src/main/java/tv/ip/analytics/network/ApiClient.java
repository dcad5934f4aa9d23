/*
 * Wraps the analytics HTTP API: the constructor builds one Retrofit proxy for NetworkApi with
 * snake_case Gson conversion over an OkHttp client, and the two public calls hand their work to it
 * asynchronously. Results arrive only through the ResponseCallback passed in. The Retrofit
 * instance is also published in NetworkApi.Companion, so building a second client replaces the one
 * stored there.
 */
package tv.ip.analytics.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.ip.analytics.model.Config;

public final class ApiClient {
  /**
   * Read only by the constructor; reassigning it later does not move requests, because api stays
   * bound to the earlier address.
   */
  public String baseUrl;

  /**
   * Read at each call, so a new key applies from the next request on.
   */
  public String apiKey;

  public final NetworkApi api;

  public ApiClient(final String baseUrl, final String apiKey) {
    super();
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
    Object endpoint = null;
    {
      final int it = NetworkApi.initialValue;
      // Gson with lower_case_with_underscores field naming
      // Java field names map to snake_case JSON keys, so configField becomes config_field.
      final FieldNamingPolicy namingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES;
      final Gson gson = new GsonBuilder().setFieldNamingPolicy(namingPolicy).create();
      final String baseUrl_1 = baseUrl;
      String _tmp = baseUrl_1;
      if (!_tmp.endsWith("/")) {
        _tmp = (baseUrl_1 + '/');
      }
      Objects.requireNonNull(_tmp, "baseUrl == null");
      final HttpUrl baseHttpUrl = HttpUrl.get(_tmp);
      final List<String> pathSegments = baseHttpUrl.pathSegments();
      if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
        throw new IllegalArgumentException("baseUrl must end in /: " + baseHttpUrl);
      }
      final PassThroughInterceptor interceptor = new PassThroughInterceptor();
      final OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.addInterceptor(interceptor);
      final OkHttpClient client = builder.build();
      final Retrofit retrofit = new Retrofit.Builder().baseUrl(baseHttpUrl).client(client)
          .addConverterFactory(GsonConverterFactory.create(gson)).build();
      NetworkApi.Companion.retrofit = retrofit;
      endpoint = retrofit.create(NetworkApi.class);
    }
    this.api = ((NetworkApi) endpoint);
  }

  /**
   * Posts the newline-delimited JSON facts, gzip-compressed as the endpoint's headers declare.
   */
  public void uploadFacts(final String facts, final ResponseCallback<Object> callback) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The gzip stream must be closed before toByteArray below, because closing writes the gzip
    // trailer; try-with-resources closes it on leaving the block.
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(facts.getBytes(StandardCharsets.UTF_8));
    } catch (final IOException e) {
      // A compression failure is reported through the callback with no Call, which becomes
      // onError(0, ...), and nothing is sent.
      callback.onFailure(null, e);
      return;
    }
    final RequestBody body = RequestBody.create(bytes.toByteArray(), MediaType.get("application/x-ndjson"));
    api.uploadFacts(apiKey, body).enqueue(callback);
  }

  public void fetchConfig(final ResponseCallback<Config> callback) {
    api.fetchConfig(apiKey).enqueue(callback);
  }
}
