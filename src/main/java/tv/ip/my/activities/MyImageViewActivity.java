/*
 * Shows one image or video full screen in one of three modes chosen by intent extras: downloading
 * a remote image, opening a local file, or letting the user pick a gallery item and return it to
 * the caller. In pick mode, onCreate asks for storage permission, the permission listener opens a
 * gallery picker with request code 1, and onActivityResult reads the chosen item's path and MIME
 * type, previews it, and stores resultUri and pickedMimeType. The send button later returns those
 * two values to the caller. Images go to the zoomable view, and videos go to a preview with a play
 * button that hands the file to an external player through playVideo. Back and the toolbar arrow
 * reopen the picker in pick mode and close the screen otherwise.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.chat.AppContext;
import app.ui.listeners.BaseActivity2;

import shared.chat.util.media.ChatMediaUtils;

import tv.ip.my.util.AppImageView;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class MyImageViewActivity extends BaseActivity2 implements ZoomableImageView.ZoomListener {
    public static final int DEFAULT_FLAG = 0;

    public Toolbar toolbar;
    public ZoomableImageView zoomImageView;
    public AppImageView videoPreview;
    public ImageButton playButton;
    /**
     * fileUrl and fileUri come from the IMAGE_FILE_URL and IMAGE_FILE_URI extras, and a non-null
     * fileUrl takes precedence over fileUri. requestedMime defaults to "image/jpeg" and decides
     * whether the picker and the local-file branch treat the content as image or video, by prefix
     * only.
     */
    public String fileUrl, fileUri, requestedMime;
    public RelativeLayout rootView;
    public FloatingActionButton sendButton;
    /**
     * True when the caller asked for a pick; it switches back and toolbar navigation from
     * finishing to reopening the picker.
     */
    public boolean pickImage;

    public Uri resultUri;
    public String pickedMimeType;

    /**
     * Reacts to the storage request made by requestStoragePermission. A grant launches the picker,
     * and a denial closes the screen, so pick mode never stays open without a picker.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Only "image" and "video" prefixes launch anything; any other requestedMime makes a
            // grant do nothing.
            if (requestedMime.startsWith("image")) {
                Intent pickPhotos = new Intent(Intent.ACTION_PICK);
                pickPhotos.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, requestedMime);
                try {
                    // Request code 1 must match the check in onActivityResult, or the pick result
                    // is ignored.
                    MyImageViewActivity.this.startActivityForResult(pickPhotos, 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MyImageViewActivity.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
                }
            } else if (requestedMime.startsWith("video")) {
                Intent pickVideos = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                pickVideos.setType(requestedMime);
                try {
                    MyImageViewActivity.this.startActivityForResult(pickVideos, 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MyImageViewActivity.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> permissions) {
            MyImageViewActivity.this.finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A successful result with no Intent is ignored, leaving the current preview and
                // resultUri as they were.
                if (data == null) return;

                try {
                    Uri selectedImage = data.getData();
                    // The DATA column holds the file path that the decoders below need, and
                    // MIME_TYPE decides between the image and video branches.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String contentPath;
                    String mimeType;

                    try {
                        cursor.moveToFirst();
                        int columnPathIndex = cursor.getColumnIndex(filePathColumn[0]);
                        int columnMimeIndex = cursor.getColumnIndex(filePathColumn[1]);
                        contentPath = cursor.getString(columnPathIndex);
                        mimeType = cursor.getString(columnMimeIndex);

                        pickedMimeType = mimeType;
                        resultUri = Uri.parse("file://" + contentPath);

                        cursor.close();

                        // The picked item can resolve to a null path, and that is treated like any
                        // other lookup failure, so it ends in the dialog below.
                        if (contentPath == null) {
                            throw new Exception("contentPath==null");
                        }
                    } catch (Exception e) {
                        cancelConnection();
                        // Dismissing with Ok calls requestStoragePermission, which reopens the
                        // picker after the permission check. Because the dialog is not cancelable,
                        // the user is sent back to choose again.
                        alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inválido")
                                .setMessage("Selecione imagens ou vídeos.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestStoragePermission();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        return;
                    }

                    // The branch follows the MIME type the media store reports, not requestedMime,
                    // so a video picked while images were requested is still previewed as a video.
                    if (mimeType.startsWith("image")) {
                        final int width = 1280, height = 1280;
                        // Both bounds are 1280; a null result means the file could not be decoded,
                        // and the screen closes after a toast.
                        final Bitmap bitmap = ChatMediaUtils.decodeScaled(contentPath, width, height);
                        if (bitmap == null) {
                            Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        zoomImageView.offsetX = 0;
                        zoomImageView.offsetY = 0;
                        zoomImageView.setBitmap(bitmap);
                        zoomImageView.setListener(this);
                        zoomImageView.setVisibility(View.VISIBLE);
                        videoPreview.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                    } else if (mimeType.startsWith("video")) {
                        zoomImageView.setVisibility(View.GONE);
                        videoPreview.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        videoPreview.setImageURI(Uri.parse("file://" + contentPath));
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playVideo(contentPath);
                            }
                        });

                        resultUri = data.getData();
                    } else {
                        // A MIME type that is neither image nor video gets the same dialog and
                        // loops back to the picker.
                        cancelConnection();
                        alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inválido")
                                .setMessage("Selecione imagens ou vídeos.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestStoragePermission();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                } catch (Exception e) {
                    // Catches failures outside the cursor block, such as a failed decode or
                    // preview; the screen stays open on its current content.
                    Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Cancelling the picker (or any result other than OK) closes the activity instead
                // of returning to an empty preview.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In pick mode, back reopens the picker through the permission path instead of leaving;
        // the user leaves by cancelling the picker itself.
        if (pickImage) {
            requestStoragePermission();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            );
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
            // ARGB colors: alpha 0x99 is about 60% black for the status bar and 0x66 about 40% for
            // the navigation bar.
            window.setStatusBarColor(0x99000000);
            window.setNavigationBarColor(0x66000000);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fileUrl = bundle.getString("IMAGE_FILE_URL", null);
            fileUri = bundle.getString("IMAGE_FILE_URI", null);
            pickImage = bundle.getBoolean("REQUEST_PICK_IMAGE");
            requestedMime = bundle.getString("mime", "image/jpeg");

            // With no URL, no file URI and no pick request there is nothing to show, so the screen
            // closes immediately.
            if (fileUrl == null && fileUri == null && !pickImage) {
                finish();
                return;
            }

            toolbar = (Toolbar) findViewById(R.id.app_bar);
            if (toolbar != null) {
                toolbar.setTitle("");
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pickImage) {
                            requestStoragePermission();
                        } else {
                            finish();
                        }
                    }
                });

                // Push the toolbar below the status bar when the system decor is translucent
                int resourceId = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
                // hasSoftKeys is true only when the platform resource exists and is set; a missing
                // resource gives id 0 and no padding.
                boolean hasSoftKeys = (resourceId != 0 && getResources().getBoolean(resourceId));

                int idStatusHeight = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = (idStatusHeight > 0) ? getResources().getDimensionPixelSize(idStatusHeight) : 0;

                // For example, a status bar height of 72 px with the flag set gives a top padding
                // of 72 px, and with the flag unset the padding is 0.
                int P = (hasSoftKeys) ? statusBarHeight : 0;

                toolbar.setPadding(0, P, 0, 0);
            }

            zoomImageView = (ZoomableImageView) findViewById(R.id.imageViewer);
            videoPreview = (AppImageView) findViewById(R.id.imageViewer2);
            playButton = (ImageButton) findViewById(R.id.btn_play);
            rootView = findViewById(R.id.root_view);
            sendButton = findViewById(R.id.btn_send);

            // Setting a click listener makes the root view clickable, so taps on empty areas are
            // consumed there instead of passing to views behind it.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            if (pickImage) {
                if (sendButton != null) {
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If nothing was picked yet, the activity finishes without calling
                            // setResult, so the caller receives Android's default cancelled
                            // result.
                            if (resultUri != null) {
                                Intent data = new Intent();
                                data.setData(resultUri);
                                // The MIME type travels under the same "mime" key that onCreate
                                // reads for requests.
                                data.putExtra("mime", pickedMimeType);
                                setResult(RESULT_OK, data);
                            }
                            finish();
                        }
                    });
                }
                // This starts the chain: permission grant, then gallery picker, then
                // onActivityResult.
                requestStoragePermission();
            } else {
                if (sendButton != null) {
                    sendButton.setVisibility(View.GONE);
                }

                if (fileUrl != null) {
                    // The download runs on its own thread because network access is not allowed on
                    // the main thread. Only the view updates are posted back through
                    // runOnUiThread.
                    Runnable chatRoomUserAvatarDownload = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final URL url = new URL(AppContext.instance.resolveUrl(fileUrl));
                                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                                connection.setDoInput(true);
                                connection.connect();

                                final Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());

                                MyImageViewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        zoomImageView.offsetX = 0;
                                        zoomImageView.offsetY = 0;
                                        zoomImageView.setBitmap(bitmap);
                                        zoomImageView.setListener(MyImageViewActivity.this);
                                        zoomImageView.setVisibility(View.VISIBLE);
                                        videoPreview.setVisibility(View.GONE);
                                        playButton.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure to resolve, connect or read closes the screen;
                                // finish is called from the background thread.
                                MyImageViewActivity.this.finish();
                            }
                        }
                    };
                    (new Thread(chatRoomUserAvatarDownload, "TextureView: Download User Avatar")).start();
                } else {
                    if (fileUri != null && fileUri.startsWith("file://")) {
                        fileUri = fileUri.substring(7);
                    }

                    if (requestedMime.startsWith("image")) {
                        String imagePath = fileUri;

                        // Check the EXIF of the selected image
                        int orientation = 0;
                        try {
                            ExifInterface exifInterface = new ExifInterface(imagePath);
                            // Missing EXIF data yields 0, and an IOException also leaves 0; both
                            // skip the rotation below.
                            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Decode the selected image
                        Bitmap bitmap;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions into options, without
                        // allocating pixels, so a sample size can be chosen before the real
                        // decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        int requestHeight = 600;
                        int requestWidth = 600;
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        int sampleSize = 1;

                        if ((imageHeight > requestHeight) || (imageWidth > requestWidth)) {
                            final int halfHeight = imageHeight / 2;
                            final int halfWidth = imageWidth / 2;

                            // Doubles the sample size while both halved sides divided by it stay
                            // above 600. For a 4000x3000 image, the halves are 2000x1500: 1 gives
                            // 2000 and 1500, so it becomes 2; 2 gives 1000 and 750, so it becomes
                            // 4; 4 gives 500, which stops the loop. The result is a decode of
                            // about 1000x750.
                            while (((halfHeight / sampleSize) > requestHeight)
                                    && ((halfWidth / sampleSize) > requestWidth)) {
                                sampleSize *= 2;
                            }
                        }

                        options.inSampleSize = sampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);

                        // Rotation uses the raw EXIF orientation value, which rotateBitmap
                        // receives unchanged.
                        if (orientation != 0) {
                            bitmap = ChatMediaUtils.rotateBitmap(bitmap, orientation);
                        }

                        zoomImageView.offsetX = 0;
                        zoomImageView.offsetY = 0;
                        zoomImageView.setBitmap(bitmap);
                        zoomImageView.setListener(this);
                        zoomImageView.setVisibility(View.VISIBLE);
                        videoPreview.setVisibility(View.GONE);
                        playButton.setVisibility(View.GONE);
                    } else if (requestedMime.startsWith("video")) {
                        zoomImageView.setVisibility(View.GONE);
                        videoPreview.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        // fileUri had its scheme stripped above, so it is added back for the
                        // preview.
                        videoPreview.setImageURI(Uri.parse("file://" + fileUri));
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playVideo(fileUri);
                            }
                        });
                        // Playback starts at once in an external player; the play button lets the
                        // user start it again after returning.
                        playVideo(fileUri);

                        // After handing the video off, the app's own media is paused and marked
                        // inactive, and its media session is released.
                        AppContext appContext = controller;
                        appContext.pauseMedia();
                        appContext.setMediaActive(false);
                        appContext.mediaSession.release();
                    }
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu empty while still
        // allowing it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the toolbar field, which onCreate assigns only when the intent has extras.
     */
    public boolean isToolbarVisible() {
        return (toolbar.getVisibility() == View.VISIBLE);
    }

    /**
     * Every route back to the picker goes through here: initial pick mode, back press, the toolbar
     * arrow and both invalid-file dialogs. The outcome arrives in permissionListener.
     */
    public final void requestStoragePermission() {
        requestPermissions(permissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public final void playVideo(String filename) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 23 onward the video is shared as a content URI from this app's FileProvider,
        // with a read grant, so the external player can open it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Uri uri = FileProvider.getUriForFile(this, "tv.ip.school.box.fileprovider", new File(filename));
                intent.setDataAndType(uri, "video/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                intent.setDataAndType(Uri.parse("file://" + filename), "video/*");
            }
        } else {
            intent.setDataAndType(Uri.parse("file://" + filename), "video/*");
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Two toasts separate the cases: no app can play video, or the player failed to start
            // for another reason.
            Toast.makeText(this, R.string.video_player_app_not_found, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.video_player_app_error, Toast.LENGTH_SHORT).show();
        }
    }
}
