/*
 * An OkHttp interceptor installed by ApiClient that lets each call continue down the chain and
 * returns its response as received.
 */
package tv.ip.analytics.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class PassThroughInterceptor implements Interceptor {

  // forwards the request unchanged
  @Override
  public Response intercept(final Interceptor.Chain chain) throws IOException {
    final Interceptor.Chain realChain = chain;
    final Response response = realChain.proceed(realChain.request());
    return response;
  }
}
