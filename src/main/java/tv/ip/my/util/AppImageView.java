/*
 * Shows images from several sources. An http(s) image is downloaded on OkHttp's background threads
 * and kept in a static memory cache shared by all instances. Local paths and file, content and
 * resource URIs are decoded right away on the caller's thread. Base64 data URLs and video files
 * are decoded as well. currentUrl records the newest request; a download that finishes after the
 * view has moved on is dropped in done(). The placeholder covers empty input, loading and failure,
 * and onDraw clips the drawing to a circle unless setCircle(false).
 */
package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;

import app.media.AppLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image view for avatars and pictures: setImageStringUri loads an http(s) URL (kept in a shared
 * memory cache) or a local path/URI, showing the placeholder while loading and when it fails.
 * Round (clipped to a circle) unless setCircle(false).
 */
public class AppImageView extends AppCompatImageView {

    public interface ImageLoadListener {
        void onFailure();
    }

    /**
     * The cache limit counts bitmap bytes, not entries: 8 MiB holds about eight 512x512 ARGB_8888
     * bitmaps of 1 MiB each. Older entries are evicted first.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static OkHttpClient client;

    private final Path clipPath = new Path();
    private boolean circle = true;
    private int placeholderId;
    private String currentUrl;

    public AppImageView(Context context) {
        super(context);
    }

    public AppImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Created on first use; synchronized so two threads cannot each create a client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    public static void evictFromCache(String url) {
        if (url != null) CACHE.remove(url);
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
        invalidate();
    }

    public void setPlaceholderId(int resId) {
        this.placeholderId = resId;
        // The placeholder is applied at once only when nothing has been loaded or set yet;
        // otherwise it is only kept for later.
        if (currentUrl == null && getDrawable() == null) setImageResource(resId);
    }

    public void setImageId(int resId) {
        // Clearing currentUrl makes a download still in flight drop its result instead of
        // replacing this image.
        currentUrl = null;
        setImageResource(resId);
    }

    /** Any URI: http(s) is downloaded (and cached), file/content/resource is read; EMPTY clears. */
    @Override
    public void setImageURI(Uri uri) {
        if (uri == null || Uri.EMPTY.equals(uri)) {
            currentUrl = null;
            showPlaceholder();
            return;
        }
        String scheme = uri.getScheme();
        // http, https and file URIs go through loadImage; a URI with no scheme passes only its
        // path. Other schemes, such as content, go to the ImageView's own loader.
        if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || scheme == null) {
            loadImage(scheme == null ? uri.getPath() : uri.toString(), null);
        } else {
            currentUrl = null;
            super.setImageURI(uri);
        }
    }

    public void setImageStringUri(String uri) {
        loadImage(uri, null);
    }

    public void loadImage(final String uri, final ImageLoadListener listener) {
        // Set before anything else, so any earlier download still running now fails the check in
        // done().
        currentUrl = uri;
        if (uri == null || uri.isEmpty()) {
            showPlaceholder();
            if (listener != null) listener.onFailure();
            return;
        }
        // Anything that is not http(s) is decoded on the calling thread, with no caching.
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            Bitmap bitmap = decodeLocal(uri);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                showPlaceholder();
                if (listener != null) listener.onFailure();
            }
            return;
        }
        Bitmap cached = CACHE.get(uri);
        if (cached != null) {
            // A cache hit is shown at once and does not call the listener.
            setImageBitmap(cached);
            return;
        }
        // The placeholder stays up while the download runs.
        showPlaceholder();
        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse. The listener is
            // told, and the placeholder stays.
            request = new Request.Builder().url(uri).build();
        } catch (IllegalArgumentException e) {
            if (listener != null) listener.onFailure();
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback runs on an OkHttp thread; post moves the result onto the view's UI
                // thread.
                post(() -> done(uri, null, listener));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                // try-with-resources closes the body whether decoding works or not. A failed HTTP
                // status leaves the bitmap null.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        bitmap = BitmapFactory.decodeStream(body.byteStream());
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                // The bitmap is cached even if this view has since moved on to another URL.
                if (bitmap != null) CACHE.put(uri, bitmap);
                final Bitmap result = bitmap;
                post(() -> done(uri, result, listener));
            }
        });
    }

    /** Shows an image given as a data URL ("data:image/jpeg;base64,..."). */
    public void setImageData(String dataUrl) {
        currentUrl = null;
        Bitmap bitmap = null;
        if (dataUrl != null) {
            int comma = dataUrl.indexOf(',');
            try {
                // Only the part after the first comma is decoded; input with no comma is decoded
                // whole. Bad Base64 is logged and the placeholder is shown.
                byte[] bytes = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                AppLog.logException(e);
            }
        }
        if (bitmap != null) setImageBitmap(bitmap);
        else showPlaceholder();
    }

    /** Shows a video's picture: the image file given, or a frame taken from the video file. */
    public void setVideo(Uri uri) {
        currentUrl = null;
        String path = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : uri.toString();
        // The path is first tried as an image file; only if that fails is a frame taken from it as
        // a video.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null && path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                AppLog.logException(e);
            } finally {
                try {
                    // The retriever is released in every case, and an error while releasing is
                    // ignored.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (bitmap != null) setImageBitmap(bitmap);
        else showPlaceholder();
    }

    private void done(String uri, Bitmap bitmap, ImageLoadListener listener) {
        // A later load replaced this one: its result is not shown.
        if (!uri.equals(currentUrl)) return;
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            showPlaceholder();
            if (listener != null) listener.onFailure();
        }
    }

    private Bitmap decodeLocal(String uri) {
        try {
            // These schemes are opened through the ContentResolver; anything else is treated as a
            // plain file path.
            if (uri.startsWith("content://") || uri.startsWith("file://") || uri.startsWith("android.resource://")) {
                try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
                    // openInputStream may return null; that counts as a failed decode.
                    return in == null ? null : BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(uri);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    private void showPlaceholder() {
        if (placeholderId != 0) {
            setImageResource(placeholderId);
        } else {
            // Without a placeholder the view is simply left empty.
            setImageDrawable(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100x60 view is clipped to a circle of radius 30 centred at (50, 30).
        if (circle && getWidth() > 0 && getHeight() > 0) {
            clipPath.reset();
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
            // save and restore limit the clip to this draw pass.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
