package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.SessionManager;
import app.wallet.WalletManager;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.wallet.OrderFormActivity;
import tv.ip.my.wallet.OrderTermsActivity;
import tv.ip.my.wallet.ReceiptActivity;
import tv.ip.my.wallet.SeasonDetailActivity;
import tv.ip.school.box.R;

/**
 * Wallet: "ana" starts the app (registered device); the start gives the wallet its ledger client; her
 * account is loaded (balance, movements, seasons) as the wallet's home would, and from a season's screen she sends
 * a withdrawal order (the order form with a document picture and the terms, or a receipt).
 * The tree has no wallet home screen: the tests open the season screen with the season's id, as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.startBackend();
        // registerUser returns {deviceId, devicePassword}, and SessionManager gets both before the
        // app is launched, so the app starts as a registered device.
        String[] ana = backend.registerUser("+5511990000001", "ana", "Ana");
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the package's launch intent; the next assertion shows it
        // took the registered path to MyMainActivity.
        Activity init = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(MyMainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        backend.addSeason(season("s1", false));
        backend.addSeason(season("s2", true));
        // 5000 is s1's whole balance and is above the season's min_from_value of 1000. This first
        // movement also creates ana's ledger account, so ledgerAccount("ana") is never null in the
        // tests.
        backend.addMovement("ana", "s1", 5000, "quiz prize");
        backend.addMovement("ana", "s2", 2500, "poll prize");
        // load answers through a callback, so its result is kept in an AtomicReference and waitFor
        // polls until it is set.
        AtomicReference<WalletManager.ResultCode> loaded = new AtomicReference<>();
        WalletManager.getInstance().load(loaded::set);
        waitFor(() -> loaded.get() != null);
        assertEquals(WalletManager.ResultCode.SUCCESS, loaded.get());
    }

    @After
    public void tearDown() {
        backend.stop();
        TestApp.endProcess();
        WalletManager.instance = null;
    }

    @Test
    public void seasonShowsBalanceAndMovementsAndAnOrderWithDocumentIsSent() throws Exception {
        SeasonDetailActivity detail = open(SeasonDetailActivity.class, "s1");
        // s1 holds one movement of 5000, shown as "R$ 50.00" both as the balance and at the end of
        // the only list row.
        assertEquals("R$ 50.00", ((TextView) detail.findViewById(R.id.txt_amount)).getText().toString());
        ListView movements = detail.findViewById(R.id.list_view);
        assertEquals(1, movements.getAdapter().getCount());
        assertTrue(movements.getAdapter().getItem(0).toString().endsWith("+ R$ 50.00"));
        detail.findViewById(R.id.btn_send).performClick();
        // Robolectric only recorded the started intent; building the form from it keeps the extras
        // the season screen set.
        OrderFormActivity form = Robolectric.buildActivity(OrderFormActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // ids and values pair up by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.input_full_name, R.id.input_cpf, R.id.input_birth, R.id.input_email, R.id.input_phone, R.id.input_street,
                R.id.input_neighborhood, R.id.input_city, R.id.input_state, R.id.input_country, R.id.input_zipcode};
        String[] values = {"Ana Souza", "12345678900", "02/03/1990", "ana@example.com", "11990000001", "Rua A 1",
                "Centro", "Sao Paulo", "SP", "BR", "01000-000"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        pickPicture(form);
        // waitFor polls until the form's uploadedFileId is filled, so the document sent next
        // carries its picture.
        waitFor(() -> !form.uploadedFileId.isEmpty());
        form.findViewById(R.id.btn_send).performClick();
        Intent termsIntent = shadowOf(form).getNextStartedActivity();
        OrderTermsActivity terms = Robolectric.buildActivity(OrderTermsActivity.class, termsIntent).setup().get();
        terms.findViewById(R.id.btn_agree).performClick();
        // Robolectric does not deliver a result between activities built on their own, so the
        // terms screen's result code and intent are passed to the form by hand.
        shadowOf(form).receiveResult(termsIntent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        waitFor(form::isFinishing);
        JsonObject account = backend.ledgerAccount("ana");
        JsonArray orders = account.getAsJsonArray("orders");
        assertEquals(1, orders.size());
        assertEquals(5000, orders.get(0).getAsJsonObject().get("from_value").getAsInt());
        JsonObject document = account.getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(document.get("_id").getAsString(), orders.get(0).getAsJsonObject().get("document_id").getAsString());
        assertEquals("Ana Souza", document.get("full_name").getAsString());
    }

    @Test
    public void seasonWithReceiptTakesTheReceiptPictureAndSendsTheOrder() throws Exception {
        SeasonDetailActivity detail = open(SeasonDetailActivity.class, "s2");
        detail.findViewById(R.id.btn_send).performClick();
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        pickPicture(receipt);
        waitFor(() -> !receipt.uploadedFileId.isEmpty());
        receipt.findViewById(R.id.btn_send).performClick();
        waitFor(() -> backend.ledgerAccount("ana").getAsJsonArray("orders").size() == 1);
        JsonObject order = backend.ledgerAccount("ana").getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals(receipt.uploadedFileId, order.get("image_id").getAsString());
        assertEquals("receipt-pending", order.get("status").getAsString());
    }

    @Test
    public void orderFormWithAnEmptyRequiredFieldShowsTheFormMessage() throws Exception {
        OrderFormActivity form = open(OrderFormActivity.class, "s1");
        ((EditText) form.findViewById(R.id.input_full_name)).setText("Ana Souza");
        // Only the full name is filled, so the form must refuse to send.
        form.findViewById(R.id.btn_send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.order_form_error_message), shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(form).peekNextStartedActivity() == null);
        assertFalse(backend.ledgerAccount("ana").getAsJsonArray("documents").size() > 0);
    }

    // ---------------------------------------------------------------------------------------

    private static <T extends Activity> T open(Class<T> type, String seasonId) {
        // setup() runs the screen through create, start and resume, so it is already showing when
        // returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("season_id", seasonId);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user taps the upload button and picks a picture in the gallery. */
    private static void pickPicture(Activity screen) throws Exception {
        screen.findViewById(R.id.btn_upload).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The upload button must ask for content with ACTION_GET_CONTENT. The answer is an 8 by 8
        // JPEG written with the JVM's ImageIO and returned as a file Uri, as a gallery would
        // return it.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File jpg = new File(screen.getCacheDir(), "picked.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
    }

    private static JsonObject season(String id, boolean receipt) {
        JsonObject s = new JsonObject();
        s.addProperty("_id", id);
        s.addProperty("source", "quiz");
        s.addProperty("name", "Season " + id);
        s.addProperty("from_currency", "R$C");
        s.addProperty("to_currency", "BRL");
        s.addProperty("min_from_value", 1000);
        s.addProperty("currency_conversion", 1.0);
        s.addProperty("start_at", 0L);
        s.addProperty("end_at", System.currentTimeMillis() + 86_400_000L);
        s.addProperty("requires_receipt", receipt);
        return s;
    }

}
