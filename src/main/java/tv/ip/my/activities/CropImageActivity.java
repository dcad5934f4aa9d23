/*
 * Runs a pick, crop and upload chain. onCreate starts the gallery or camera picker, and
 * onActivityResult decodes whatever comes back. crop then cuts a centred square no larger than
 * AVATAR_SIZE, and upload writes it as a JPEG in the cache. When ServicesController's upload
 * answers, the avatar is set on the device or on the group. Every path ends by finishing with a
 * result: OK with the file id, or CANCELED on any failure.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.media.Notification;

/**
 * Picks an image from the gallery (or the camera with EXTRA_TAKE_PHOTO), crops it to a centred
 * square and uploads it as an avatar. For the own profile the avatar is set on the device, for a
 * group with EXTRA_GROUP_ID on the group; a new group (EXTRA_IS_GROUP without id) only gets the
 * file id back. The uploaded file id is returned as EXTRA_FILE_ID.
 */
public class CropImageActivity extends AppCompatActivity {

    /**
     * Request code that marks the picker's result in onActivityResult.
     */
    public static final int REQUEST_PICK = 1;
    /**
     * Largest side of the stored avatar, in pixels.
     */
    public static final int AVATAR_SIZE = 640;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker starts only on a fresh launch, so a recreated activity does not open a second
        // one; its result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            Intent pick;
            if (getIntent().getBooleanExtra("EXTRA_TAKE_PHOTO", false)) {
                pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
            }
            try {
                startActivityForResult(pick, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                // No gallery or camera app on the device
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are ignored.
        if (requestCode != REQUEST_PICK) return;
        Bitmap image = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The gallery answers with a content Uri; a camera intent given no output Uri
                // returns only a small Bitmap in the "data" extra.
                if (data.getData() != null) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    image = BitmapFactory.decodeStream(in);
                    in.close();
                } else if (data.getExtras() != null) {
                    image = (Bitmap) data.getExtras().get("data");
                }
            } catch (Exception e) {
                // A decode or read failure leaves image null, which ends in a cancelled result
                // below.
                e.printStackTrace();
            }
        }
        // A cancelled picker, missing data or an undecodable image all end here as
        // RESULT_CANCELED.
        if (image == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        try {
            upload(crop(image));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /** The largest centred square, scaled down to AVATAR_SIZE. */
    public static Bitmap crop(Bitmap image) {
        // For a 1200x800 image the side is 800, taken from x=200, y=0, then scaled to 640x640. A
        // 500x300 image gives a 300x300 square that is not enlarged.
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        return side > AVATAR_SIZE ? Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true) : square;
    }

    public void upload(Bitmap image) throws Exception {
        // The time in the name gives every upload its own file in the cache directory.
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpeg");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        final boolean isGroup = getIntent().getBooleanExtra("EXTRA_IS_GROUP", false);
        final String groupId = getIntent().getStringExtra("EXTRA_GROUP_ID");
        final ServicesController services = AppContext.instance.servicesController;
        services.uploadFile(file, "image/jpeg", 0L, false, false, true, new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
                final String fileId = ((JSONObject) response).getString("id");
                // Own profile: the device avatar is set. Group with an id: the group avatar is
                // set. Group without an id: nothing is set, and the id is only returned.
                if (!isGroup) {
                    services.setAvatarId(fileId, null);
                } else if (groupId != null) {
                    services.setGroupAvatarId(fileId, groupId, null);
                }
                // The result and finish go through runOnUiThread, so they run on the main thread
                // whichever thread delivers the reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILE_ID", fileId));
                        finish();
                    }
                });
            }

            @Override
            public void onRequestError(RequestException error, Object response, Notification.NotificationType type) {
                // The base error handling runs first, then the screen ends as cancelled.
                super.onRequestError(error, response, type);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }, null);
    }
}
