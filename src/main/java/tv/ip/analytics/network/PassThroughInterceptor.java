package tv.ip.analytics.network;

import java.io.IOException;

import k.f0;
import k.k0.g.f_2;
import k.u;

/**
 * Interceptor that forwards the chain's current request without touching it.
 */
public final class PassThroughInterceptor implements u {

  // forwards the request unchanged
  @Override
  public f0 a(final u.a chain) throws IOException {
    final f_2 realChain = (f_2) chain;
    final f0 response = realChain.a(realChain.f);
    return response;
  }
}
