package tv.ip.analytics.network;

import k.e0;

import n.b;
import n.d0.f_2;
import n.d0.i_2;
import n.d0.k_2;
import n.d0.o_2;
import n.z;

import tv.ip.analytics.model.Config;

public interface NetworkApi {
  int initialValue = 0;

  /**
   * The body must already be gzip-compressed newline-delimited JSON; these headers only declare
   * it.
   */
  @k_2({
      "Content-Encoding: gzip",
      "Content-Type: application/x-ndjson"
  })
  @o_2("fact")
  b<Object> uploadFacts(@i_2("X-Api-Key") String key, @n.d0.a e0 body);

  /**
   * Both calls send the API key as the X-Api-Key header.
   */
  @f_2("config")
  b<Config> fetchConfig(@i_2("X-Api-Key") String key);

  public final class Companion {
    public static z retrofit;
    public static final Companion INSTANCE = new Companion();
  }
}
