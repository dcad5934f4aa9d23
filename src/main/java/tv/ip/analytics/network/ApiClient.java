package tv.ip.analytics.network;

import g.d.c.c0.o_2;
import g.d.c.j_2;
import g.d.c.x;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import k.t;

import n.u;
import n.y;
import n.z;

public final class ApiClient {
  public String baseUrl;

  public String apiKey;

  public final NetworkApi api;

  /**
   * Builds Gson, an OkHttp client and Retrofit once, and stores the Retrofit instance in the
   * shared companion field.
   */
  public ApiClient(final String baseUrl, final String apiKey) {
    super();
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
    Object endpoint = null;
    {
      final int it = NetworkApi.initialValue;
      // Gson with lower_case_with_underscores field naming
      final o_2 excluder = o_2.p;
      final x longPolicy = x.DEFAULT;
      final HashMap instanceCreators = new HashMap<>();
      final ArrayList typeFactories = new ArrayList<>();
      final ArrayList hierarchyFactories = new ArrayList<>();
      // Java field names map to snake_case JSON keys, so configField becomes config_field.
      final g.d.c.c namingPolicy = g.d.c.c.LOWER_CASE_WITH_UNDERSCORES;
      final int typeFactoryCount = typeFactories.size();
      final ArrayList allFactories = new ArrayList<>(hierarchyFactories.size() + typeFactoryCount + 3);
      allFactories.addAll(typeFactories);
      // Reversing an empty list is a no-op here, but the order keeps later registered adapters
      // ahead of earlier ones.
      Collections.reverse(allFactories);
      final ArrayList reversedHierarchy = new ArrayList<>(hierarchyFactories);
      Collections.reverse(reversedHierarchy);
      allFactories.addAll(reversedHierarchy);
      final j_2 gson = new j_2(excluder, namingPolicy, instanceCreators, false, false, false, true,
          false, false, false, longPolicy, allFactories);
      final String baseUrl_1 = baseUrl;
      String _tmp = baseUrl_1;
      if (!_tmp.endsWith("/")) {
        _tmp = (baseUrl_1 + '/');
      }
      final u platform = u.a;
      final ArrayList converterFactories = new ArrayList<>();
      final ArrayList callAdapterFactories = new ArrayList<>();
      Objects.requireNonNull(_tmp, "baseUrl == null");
      final t.a urlBuilder = new t.a();
      urlBuilder.c(null, _tmp);
      final t baseHttpUrl = urlBuilder.a();
      final List<String> pathSegments = baseHttpUrl.f;
      // A trailing slash leaves an empty last path segment; anything else is rejected.
      if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
        throw new IllegalArgumentException("baseUrl must end in /: " + baseHttpUrl);
      }
      final PassThroughInterceptor interceptor = new PassThroughInterceptor();
      final k.x.b builder = new k.x.b();
      builder.a(interceptor);
      final k.x client = new k.x(builder);
      converterFactories.add(new n.c0.a.a(gson));
      final Executor callbackExecutor = platform.b();
      final ArrayList callAdapterFactories2 = new ArrayList<>(callAdapterFactories);
      callAdapterFactories2.addAll(platform.a(callbackExecutor));
      final ArrayList converterFactories2 = new ArrayList<>(platform.d() + converterFactories.size() + 1);
      // The built-in converter goes first so raw bodies bypass Gson; platform defaults go last.
      converterFactories2.add(new n.a());
      converterFactories2.addAll(converterFactories);
      converterFactories2.addAll(platform.c());
      final List unmodifiableList = Collections.unmodifiableList(converterFactories2);
      final List unmodifiableList2 = Collections.unmodifiableList(callAdapterFactories2);
      final z retrofit = new z(client, baseHttpUrl, unmodifiableList, unmodifiableList2, callbackExecutor, false);
      // Overwritten by every new client, so the field holds the most recent instance.
      NetworkApi.Companion.retrofit = retrofit;
      if (!NetworkApi.class.isInterface()) {
        throw new IllegalArgumentException("API declarations must be interfaces.");
      }
      if (NetworkApi.class.getInterfaces().length > 0) {
        throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
      }
      // With eager validation on, each non-default interface method is checked now instead of on
      // first call.
      if (retrofit.f) {
        final Method[] declaredMethods = NetworkApi.class.getDeclaredMethods();
        final ArrayList<Method> methods = new ArrayList<Method>();
        final int length = declaredMethods.length;
        int index = 0;
        while( index < length) {
          final Method method = declaredMethods[index];
          ++index;
          if (platform.f(method)) {
            continue;
          }
          methods.add(method);
        }
        for (final Method method_2 : methods) {
          retrofit.b(method_2);
        }
      }
      final Object proxy = Proxy.newProxyInstance(NetworkApi.class.getClassLoader(), new Class[] { NetworkApi.class }, new y(retrofit, NetworkApi.class));
      endpoint = ((NetworkApi) proxy);
    }
    this.api = ((NetworkApi) endpoint);
  }
}
