/*
 * Handles the HTTP response for one link preview. When the page answers with a 2xx or 3xx status
 * and its url is still the one the host last asked about, it parses the HTML and picks a title,
 * description and image from Open Graph or plain meta tags. It then shortens the text and posts
 * the result, with the url's host name, to each controller listener. Error statuses and network
 * failures post an all-null result instead, while a stale url ends the call without telling
 * anyone. Listener calls run on the main looper while holding the lock on
 * host.controllerListeners.
 */
package app.chat;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import app.media.AppLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Reads the OG metadata from a loaded page and passes the link preview to the listeners.
 */
public class LinkPreviewFetcher implements Callback {
    /**
     * Shared app context: supplies lastOpenGraphUrl for the staleness check, the context whose
     * main looper runs the listener calls, and the listener list itself.
     */
    public final AppContext host;
    /**
     * The page address this fetcher was made for; compared case-insensitively with
     * host.lastOpenGraphUrl and reduced to its host name for the result.
     */
    public final String url;

    public LinkPreviewFetcher(AppContext host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String title = null;
        String description = null;
        String image = null;
        AppLog.logDebug("OGLOG", "onResponse: code: " + response.code());
        // Only 200 to 399 counts as a page to parse; anything else, e.g. 404, goes to the else
        // branch and listeners get nulls.
        if (response.code() >= 200 && response.code() < 400) {
            // A newer preview request has replaced this one, so the response is closed and dropped
            // without a listener call.
            if (!url.equalsIgnoreCase(host.lastOpenGraphUrl)) {
                response.close();
                return;
            }
            try {
                String body = response.body().string();
                AppLog.logDebug("OGLOG", "onResponse: body: " + body);
                Document doc = Jsoup.parse(body);
                Elements ogTitle = doc.select("meta[property=og:title]");
                // og:title wins; without it the HTML title element is used, which Jsoup returns as
                // an empty string when the page has none.
                title = (ogTitle.size() > 0) ? ogTitle.attr("content") : doc.title();
                String d = null;
                // Description order: og:description, then meta name=description, else null.
                Elements ogDescription = doc.select("meta[property=og:description]");
                if (ogDescription.size() > 0) {
                    d = ogDescription.attr("content");
                } else {
                    Elements metaDescription = doc.select("meta[name=description]");
                    if (metaDescription.size() > 0) {
                        d = metaDescription.attr("content");
                    }
                }
                description = d;
                d = null;
                Elements ogImage = doc.select("meta[property=og:image]");
                if (ogImage.size() > 0) {
                    d = ogImage.attr("content");
                    // The image is opened on this callback thread only to read its size; above
                    // 500000 bytes it is dropped. getContentLength gives -1 when the size is
                    // unknown, so such images are kept.
                    try {
                        URL imageUrl = new URL(d);
                        URLConnection urlConnection = imageUrl.openConnection();
                        urlConnection.connect();
                        if (urlConnection.getContentLength() > 500000) {
                            d = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        d = null;
                    }
                }
                image = d;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int origTitleLen = (title == null) ? 0 : title.length();
            final int origDescriptionLen = (description == null) ? 0 : description.length();
            // An empty title becomes null while an empty description stays an empty string; both
            // are cut to at most 80 characters.
            String titleOut = (title != null && !title.isEmpty()) ? title.substring(0, Math.min(title.length(), 80)) : null;
            String descriptionOut = (description != null) ? description.substring(0, Math.min(description.length(), 80)) : null;
            // A cut text backs up to its last space and gets an ellipsis: a 100-character title
            // whose last space before the cut is at index 72 becomes its first 72 characters plus
            // the ellipsis. With no space after index 0 the plain 80-character cut stays.
            if (titleOut != null && titleOut.length() < origTitleLen) {
                int i = titleOut.lastIndexOf(' ');
                if (i > 0) {
                    titleOut = titleOut.substring(0, i).concat("\u2026").trim();
                }
            }
            if (descriptionOut != null && descriptionOut.length() < origDescriptionLen) {
                int i = descriptionOut.lastIndexOf(' ');
                if (i > 0) {
                    descriptionOut = descriptionOut.substring(0, i).concat("\u2026").trim();
                }
            }
            final String previewTitle = titleOut;
            final String previewDescription = descriptionOut;
            final String previewImage = image;
            // Listeners get only the host part of the url; getHost can return null for a url
            // without one, and if parsing throws the full url is passed.
            String hn = url;
            try {
                Uri uri = Uri.parse(hn);
                hn = uri.getHost();
            } catch (Exception ignored) {
                // ignore
            }
            final String hostName = hn;
            // The call is posted to the main looper because OkHttp runs this callback on one of
            // its own threads.
            new Handler(host.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (host.controllerListeners) {
                        if (host.controllerListeners != null && !host.controllerListeners.isEmpty()) {
                            for (ControllerListener l : host.controllerListeners) {
                                if (l != null) {
                                    l.onOpenGraphResult(hostName, previewTitle, previewDescription, previewImage);
                                }
                            }
                        }
                    }
                }
            });
        }
        else {
            // An error status gives each listener an all-null result.
            new Handler(host.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (host.controllerListeners) {
                        if (host.controllerListeners != null && !host.controllerListeners.isEmpty()) {
                            for (ControllerListener l : host.controllerListeners) {
                                if (l != null) {
                                    l.onOpenGraphResult(null, null, null, null);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network failure is reported exactly as an error status is.
        new Handler(host.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (host.controllerListeners) {
                    if (host.controllerListeners != null && !host.controllerListeners.isEmpty()) {
                        for (ControllerListener l : host.controllerListeners) {
                            if (l != null) {
                                l.onOpenGraphResult(null, null, null, null);
                            }
                        }
                    }
                }
            }
        });
    }
}
