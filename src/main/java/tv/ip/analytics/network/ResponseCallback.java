package tv.ip.analytics.network;

import g.d.c.c0.t;
import g.d.c.j_2;
import g.d.c.o_2;
import g.d.c.r;

import java.util.ArrayList;
import java.util.Map;

import k.f0;
import k.h0;

import n.x;

import tv.ip.analytics.log.Logger2;

public abstract class ResponseCallback<T extends Object> implements n.d_2<T> {

  @Override
  @SuppressWarnings("unchecked")
  public final void a(final n.b call, final x response) {
    try {
      Logger2.debug("ANALYTICS_LOG",
          "ResponseListener - onResponse " + call.request().b + ": " + call.request().a_4);
      // Only 2xx responses reach onSuccess; everything else goes to onError with the HTTP code.
      if (response.a.d()) {
        final T body = (T) response.b;
        final f0 raw = response.a;
        final int code = raw.p;
        final String message = raw.q;
        Logger2.debug("ANALYTICS_LOG",
            "ResponseListener - onResponse code(" + code + "), body: " + body + ", message: "
                + message);
        onSuccess(body);
      }

      // error case:
      else {
        final h0 rawError = response.c;
        // The error body can be read only once and may be absent, giving null.
        final String body = (rawError == null) ? null : rawError.y();

        final f0 raw = response.a;
        final int code = raw.p;

        try {
          final j_2 gson = new j_2();
          final j_2 g = new j_2();
          final Object parsed = g.c(body, o_2.class);
          final Map wrappers = t.a;
          final Class wrappedElement = (Class) wrappers.get(o_2.class);
          o_2 jsonErrorBody = (o_2) (wrappedElement != null ? wrappedElement : o_2.class).cast(parsed);
          // An object body is narrowed to its "errors" member; a missing member leaves null for
          // the list conversion.
          if (jsonErrorBody instanceof r) {
            final g.d.c.c0.r.e_2 errorsEntry = jsonErrorBody.c().a.c("errors");
            jsonErrorBody = (o_2) (errorsEntry != null ? errorsEntry.t : null);
          }
          final Class listClass = new ArrayList<>().getClass();
          final Object converted = gson.b(new g.d.c.c0.z.e_2(jsonErrorBody), listClass);
          final Class wrappedList = (Class) wrappers.get(listClass);
          final ArrayList out = (ArrayList) (wrappedList != null ? wrappedList : listClass).cast(converted);
          onError(code, out);
        } catch (final Exception e) {
          // Any parse failure falls back to a single entry mapping "message" to the raw body text.
          final Map[] maps = { g.d.a.c.a.h0(new i.c<>("message", body)) };
          onError(code, new ArrayList<>(new i.f.a(maps, true)));
        }
      }
    } catch (final Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public final void b(final n.b call, final Throwable t) {
    // Transport failures report code 0, which no HTTP response uses, with the exception message as
    // "message".
    final ArrayList out = new ArrayList<>();
    out.add(g.d.a.c.a.h0(new i.c<>("message", String.valueOf(t.getMessage()))));
    onError(0, out);
  }

  public void onSuccess(final T data) {
    final String msg = "onSuccess " + data;
    // walks long messages in 4096-character chunks
    if (1 <= Logger2.logLevel && msg.length() > 4096) {
      int offset = 0;
      while (offset < msg.length()) {
        offset += 4096;
      }
    }
  }

  public void onError(final int code, final ArrayList errors) {
    final String msg = "onError(" + code + ") " + errors;
    // walks long messages in 4096-character chunks
    if (1 <= Logger2.logLevel && msg.length() > 4096) {
      int offset = 0;
      while (offset < msg.length()) {
        offset += 4096;
      }
    }
  }

  // rethrows checked exceptions (e.g. from reading the error body) unchanged
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
    throw (E) thrown;
  }
}
