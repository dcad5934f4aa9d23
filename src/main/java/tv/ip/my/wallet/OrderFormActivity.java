/*
 * Collects the payer's details and a document image, then runs a three-step request chain. An
 * image picked with ACTION_GET_CONTENT is copied to the cache and uploaded through WalletManager
 * with an OrderFormUploadListener. Send checks every required field and opens OrderTermsActivity.
 * If the terms return RESULT_OK, the form is posted as a document. onDocumentCreated then posts
 * the order for the season's balance. onResult finishes the screen on success and shows an alert
 * otherwise. seasonId, imagePath and uploadedFileId are the state shared across these steps.
 */
package tv.ip.my.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.FileUtils;
import app.ui.listeners.BaseActivity2;
import app.wallet.OrderFormCancelClickListener;
import app.wallet.OrderFormCreateDocumentListener;
import app.wallet.OrderFormCreateOrderListener;
import app.wallet.OrderFormUploadListener;
import app.wallet.WalletManager;
import tv.ip.school.box.R;

/**
 * Withdrawal order for one season (intent extra "season_id"): the account holder's data and a
 * picture of a document, then the terms; on agreement the document is created and the order for
 * the season's balance is sent with its id.
 */
public class OrderFormActivity extends BaseActivity2 implements WalletManager.ResultListener {

    /**
     * The two request codes tell onActivityResult whether an image pick or the terms screen has
     * returned.
     */
    public static final int PICK_IMAGE_REQUEST = 4101;
    public static final int TERMS_REQUEST = 4102;

    /**
     * Stays empty when the launching intent carries no "season_id".
     */
    public String seasonId = "";
    public String imagePath = "";
    /**
     * Send is refused while this is empty, so no document is created without an uploaded image.
     */
    public String uploadedFileId = "";

    public EditText fullNameInput;
    public EditText cpfInput;
    public EditText birthInput;
    public EditText emailInput;
    public EditText phoneInput;
    public EditText streetInput;
    public EditText complementInput;
    public EditText neighborhoodInput;
    public EditText cityInput;
    public EditText stateInput;
    public EditText countryInput;
    public EditText zipcodeInput;
    public Button uploadButton;
    public View previewContainer;
    public ImageView previewImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_form);
        String extra = getIntent().getStringExtra("season_id");
        if (extra != null) {
            seasonId = extra;
        }

        fullNameInput = findViewById(R.id.input_full_name);
        cpfInput = findViewById(R.id.input_cpf);
        birthInput = findViewById(R.id.input_birth);
        emailInput = findViewById(R.id.input_email);
        phoneInput = findViewById(R.id.input_phone);
        streetInput = findViewById(R.id.input_street);
        complementInput = findViewById(R.id.input_complement);
        neighborhoodInput = findViewById(R.id.input_neighborhood);
        cityInput = findViewById(R.id.input_city);
        stateInput = findViewById(R.id.input_state);
        countryInput = findViewById(R.id.input_country);
        zipcodeInput = findViewById(R.id.input_zipcode);
        uploadButton = findViewById(R.id.btn_upload);
        previewContainer = findViewById(R.id.preview_container);
        previewImage = findViewById(R.id.preview_image);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image MIME type is accepted; the picked content is later copied to a cache
                // file before uploading.
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field but the complement is required, and so is the uploaded document.
                EditText[] required = {fullNameInput, cpfInput, birthInput, emailInput, phoneInput,
                        streetInput, neighborhoodInput, cityInput, stateInput, countryInput, zipcodeInput};
                // The flag starts true when nothing has been uploaded yet; the checks below can
                // only add more reasons to refuse.
                boolean missing = uploadedFileId.isEmpty();
                for (EditText input : required) {
                    // Input is trimmed first, so a field holding only spaces counts as empty.
                    if (input.getText().toString().trim().isEmpty()) {
                        missing = true;
                    }
                }
                // A birth date that does not parse as a real dd/MM/yyyy date blocks sending just
                // like an empty field.
                if (birthDate() == null) {
                    missing = true;
                }
                if (missing) {
                    showAlertDialog("", getString(R.string.order_form_error_message));
                    return;
                }
                // Nothing is posted here; the document is only created once the terms screen
                // returns RESULT_OK.
                startActivityForResult(new Intent(OrderFormActivity.this, OrderTermsActivity.class), TERMS_REQUEST);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or declined terms does nothing, and the form stays as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
            // If the copy fails, the method returns before hiding the button, so the user can pick
            // again.
            File file = FileUtils.copyUriToCache(this, data.getData(), "order_document.jpg");
            if (file == null) {
                return;
            }
            imagePath = file.getAbsolutePath();
            // The button is hidden before the upload starts.
            uploadButton.setVisibility(View.GONE);
            WalletManager.getInstance().uploadFile(file, new OrderFormUploadListener(this));
        } else if (requestCode == TERMS_REQUEST) {
            try {
                JSONObject document = new JSONObject();
                document.put("full_name", fullNameInput.getText().toString().trim());
                document.put("cpf", cpfInput.getText().toString().trim());
                // The birth date is sent as epoch milliseconds, at midnight of that day in the
                // device's default time zone.
                document.put("birth", birthDate().getTime());
                document.put("email", emailInput.getText().toString().trim());
                document.put("phone", phoneInput.getText().toString().trim());
                document.put("street", streetInput.getText().toString().trim());
                // The complement is the only optional field and may be sent as an empty string.
                document.put("complement", complementInput.getText().toString().trim());
                document.put("neighborhood", neighborhoodInput.getText().toString().trim());
                document.put("city", cityInput.getText().toString().trim());
                document.put("state", stateInput.getText().toString().trim());
                document.put("country", countryInput.getText().toString().trim());
                document.put("zipcode", zipcodeInput.getText().toString().trim());
                // The upload id goes into the document, linking it to the uploaded image.
                document.put("image_id", uploadedFileId);
                WalletManager.getInstance().postRequest(document, new OrderFormCreateDocumentListener(this));
            } catch (JSONException e) {
                // A JSON failure is only logged: nothing is posted and the user sees no message.
                e.printStackTrace();
            }
        }
    }

    /**
     * The typed birth date (dd/MM/yyyy); null when it does not parse.
     */
    public Date birthDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            // Non-lenient parsing rejects impossible dates such as 31/02/2020 instead of rolling
            // them over into March.
            format.setLenient(false);
            return format.parse(birthInput.getText().toString().trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Sends the order for the season's whole balance with the new document.
     */
    public static void onDocumentCreated(OrderFormActivity activity, String documentId) throws JSONException {
        WalletManager manager = WalletManager.getInstance();
        // The season is looked up again by id; when none is found, the order is sent with a
        // from_value of 0.
        WalletManager.Season season = manager.getSeason(activity.seasonId);
        JSONObject order = new JSONObject();
        order.put("season_id", activity.seasonId);
        order.put("document_id", documentId);
        // The whole current balance is requested; there is no partial amount.
        order.put("from_value", season != null ? season.balance : 0);
        manager.postRequest(order, new OrderFormCreateOrderListener(activity));
    }

    public void showAlertDialog(String title, String message) {
        // No dialog is built for an activity that is finishing or destroyed.
        if (isFinishingOrDestroyed()) {
            return;
        }
        // Any alert already showing is dismissed, so only one is on screen at a time.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null)
                .show();
        // getButton only returns the button after show(). Setting the button's own click listener
        // replaces the dialog's default dismiss, so the Close action is left to
        // OrderFormCancelClickListener.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OrderFormCancelClickListener(this));
    }

    /**
     * The wallet reload after the order: the form is done once it succeeds.
     */
    @Override
    public void onResult(WalletManager.ResultCode code) {
        // The result may arrive after the screen has gone, in which case it is ignored.
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (code == WalletManager.ResultCode.SUCCESS) {
            finish();
        } else {
            // A network error gets its own message; every other failure shows the generic form
            // error.
            showAlertDialog("", getString(code == WalletManager.ResultCode.NETWORK_ERROR ? R.string.networkError : R.string.order_form_error_message));
        }
    }
}
