/*
 * Uploads a receipt image and then posts the order for one season's whole balance with that
 * image's id. An image picked with ACTION_GET_CONTENT is copied to the cache and uploaded through
 * WalletManager with a ReceiptUploadListener. Send refuses until uploadedFileId is set, then posts
 * the order with a ReceiptCreateOrderListener. onResult finishes the screen on success and shows a
 * message otherwise.
 */
package tv.ip.my.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.FileUtils;
import app.ui.listeners.BaseActivity2;
import app.wallet.ReceiptCreateOrderListener;
import app.wallet.ReceiptUploadListener;
import app.wallet.WalletManager;
import tv.ip.school.box.R;

/**
 * Receipt for a season that requires one (intent extra "season_id"): a picture of the receipt is
 * uploaded, then the order for the season's balance is sent with the file's id.
 */
public class ReceiptActivity extends BaseActivity2 implements WalletManager.ResultListener {

    /**
     * This code is distinct from OrderFormActivity's request codes.
     */
    public static final int PICK_IMAGE_REQUEST = 4103;

    /**
     * Stays empty when the intent carries no "season_id".
     */
    public String seasonId = "";
    public String imagePath = "";
    public String uploadedFileId = "";

    public Button uploadButton;
    public View previewContainer;
    public ImageView previewImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        String extra = getIntent().getStringExtra("season_id");
        if (extra != null) {
            seasonId = extra;
        }

        uploadButton = findViewById(R.id.btn_upload);
        previewContainer = findViewById(R.id.preview_container);
        previewImage = findViewById(R.id.preview_image);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an uploaded image id, the generic form error is shown and nothing is
                // sent.
                if (uploadedFileId.isEmpty()) {
                    showMessageDialog("", getString(R.string.order_form_error_message));
                    return;
                }
                try {
                    WalletManager manager = WalletManager.getInstance();
                    WalletManager.Season season = manager.getSeason(seasonId);
                    JSONObject order = new JSONObject();
                    order.put("season_id", seasonId);
                    order.put("image_id", uploadedFileId);
                    // A season that cannot be found is sent with a from_value of 0; otherwise its
                    // full balance is sent.
                    order.put("from_value", season != null ? season.balance : 0);
                    manager.postRequest(order, new ReceiptCreateOrderListener(ReceiptActivity.this));
                } catch (JSONException e) {
                    // A JSON failure is only logged, and the user gets no feedback.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The copy fails quietly when it returns null, and the upload button stays visible.
            File file = FileUtils.copyUriToCache(this, data.getData(), "order_receipt.jpg");
            if (file == null) {
                return;
            }
            imagePath = file.getAbsolutePath();
            // The button is hidden before the upload starts.
            uploadButton.setVisibility(View.GONE);
            WalletManager.getInstance().uploadFile(file, new ReceiptUploadListener(this));
        }
    }

    public void showMessageDialog(String title, String message) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        // A previous dialog is dismissed first, so the messages never stack.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * The wallet reload after the order: the screen is done once it succeeds.
     */
    @Override
    public void onResult(WalletManager.ResultCode code) {
        // A result arriving after the screen is finishing or destroyed is ignored.
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (code == WalletManager.ResultCode.SUCCESS) {
            finish();
        } else {
            // A network error has its own message; any other failure shows the generic form error.
            showMessageDialog("", getString(code == WalletManager.ResultCode.NETWORK_ERROR ? R.string.networkError : R.string.order_form_error_message));
        }
    }
}
