/*
 * Adapts Retrofit's two callback outcomes into simpler hooks for subclasses: a 2xx response goes
 * to onSuccess with the decoded body, and everything else ends in onError with an HTTP code and a
 * list of error entries. Error bodies are parsed as JSON, taking the errors array when the top
 * level is an object, and fall back to one entry holding the raw text when parsing fails.
 * Transport failures use code 0. The list-based onError turns the list into text and forwards it
 * to onError(String, int), so subclasses can override either level.
 */
package tv.ip.analytics.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

import tv.ip.analytics.log.Logger;

public abstract class ResponseCallback<T extends Object> implements Callback<T> {

  @Override
  @SuppressWarnings("unchecked")
  public final void onResponse(final Call call, final retrofit2.Response response) {
    try {
      Logger.debug("ANALYTICS_LOG",
          "ResponseListener - onResponse " + call.request().method() + ": " + call.request().url());
      // isSuccessful covers codes 200 to 299.
      if (response.raw().isSuccessful()) {
        final T body = (T) response.body();
        final Response raw = response.raw();
        final int code = raw.code();
        final String message = raw.message();
        Logger.debug("ANALYTICS_LOG",
            "ResponseListener - onResponse code(" + code + "), body: " + body + ", message: "
                + message);
        onSuccess(body);
      }

      // error case:
      else {
        final ResponseBody rawError = response.errorBody();
        // string() reads and closes the error body, so it can be read only once; an IOException
        // here leaves through the outer catch.
        final String body = (rawError == null) ? null : rawError.string();

        final Response raw = response.raw();
        final int code = raw.code();

        try {
          final Gson gson = new Gson();
          final Gson g = new Gson();
          // Example: a 422 with {"errors":[{"field":"x"}]} yields the errors array, which Gson
          // turns into a list of maps reported as onError(422, [{field=x}]). A missing body or an
          // object without errors passes null on as the list.
          final Object parsed = g.fromJson(body, JsonElement.class);
          JsonElement jsonErrorBody = (JsonElement) parsed;
          if (jsonErrorBody instanceof JsonObject) {
            final JsonElement errorsEntry = jsonErrorBody.getAsJsonObject().get("errors");
            jsonErrorBody = errorsEntry;
          }
          final Class listClass = new ArrayList<>().getClass();
          final Object converted = gson.fromJson(jsonErrorBody, listClass);
          final ArrayList out = (ArrayList) converted;
          onError(code, out);
        } catch (final Exception e) {
          // Any parse or conversion failure lands here; e.g. a 500 with the plain-text body oops
          // becomes onError(500, [{message=oops}]).
          final Map[] maps = { MapsKt.mapOf(new Pair<>("message", body)) };
          onError(code, new ArrayList<>(Arrays.asList(maps)));
        }
      }
    } catch (final Throwable thrown) {
      // Everything raised in this method, including from subclass onSuccess or onError overrides,
      // propagates as is, checked exceptions included, without a wrapper.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public final void onFailure(final Call call, final Throwable t) {
    final ArrayList out = new ArrayList<>();
    // String.valueOf keeps a message-less exception from putting null in the map; it shows up as
    // the text null.
    out.add(MapsKt.mapOf(new Pair<>("message", String.valueOf(t.getMessage()))));
    onError(0, out);
  }

  /**
   * Receives the body Retrofit decoded for T, which can be null, e.g. for a 204 response.
   */
  public void onSuccess(final T data) {
    final String msg = "onSuccess " + data;
    // walks long messages in 4096-character chunks
    if (1 <= Logger.maxLevel && msg.length() > 4096) {
      int offset = 0;
      while (offset < msg.length()) {
        offset += 4096;
      }
    }
  }

  public void onError(final int code, final ArrayList errors) {
    final String msg = "onError(" + code + ") " + errors;
    // walks long messages in 4096-character chunks
    if (1 <= Logger.maxLevel && msg.length() > 4096) {
      int offset = 0;
      while (offset < msg.length()) {
        offset += 4096;
      }
    }
    // The list becomes text here, e.g. [{message=oops}]; a null list becomes the text null.
    onError(String.valueOf(errors), code);
  }

  // The error as one text with its HTTP code (0 for a transport failure).
  public void onError(final String message, final int responseCode) {
    Logger.debug("ANALYTICS_LOG", "onError(" + responseCode + ") " + message);
  }

  public void onTokenExpired() {
    Logger.debug("ANALYTICS_LOG", "onTokenExpired");
  }

  // rethrows checked exceptions (e.g. from reading the error body) unchanged
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
    throw (E) thrown;
  }
}
