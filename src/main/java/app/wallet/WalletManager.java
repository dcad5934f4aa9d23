/*
 * Keeps one account's wallet state and refreshes it from the ledger endpoints. load checks that
 * the client, ids and context are set, stores the listener and calls loadAccount, whose
 * asynchronous GET callback rebuilds the season maps, attaches movements and orders to their
 * season by id, replaces the holder list and reports a ResultCode on the main looper. Entries
 * format amounts through the season they point to, and a season's eligibility for a new order
 * depends on its balance, end time and orders. postRequest and uploadFile send JSON orders and
 * JPEG files through the same ApiClient to the caller's callback.
 */
package app.wallet;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;
import app.media.Notification.NotificationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletManager {

    /**
     * Created lazily by getInstance with no fields set; callers assign apiClient, accountId,
     * userKey, sessionId and contextRef before load does anything.
     */
    public static WalletManager instance;
    public static WalletManager getInstance() {
        if (instance == null)
            instance = new WalletManager();
        return instance;
    }

    /**
     * Values are in hundredths: "R$C" prints two fixed decimals after "R$ ", other codes print up
     * to two decimals before " pts". With an English default locale 123456 gives "R$ 1,234.56" or
     * "1,234.56 pts", and 150000 gives "R$ 1,500.00" or "1,500 pts"; separators follow the default
     * locale, since Locale.ENGLISH only reaches String.format.
     */
    public static String formatCurrency (String fromCurrency, int fromValue, boolean showCurrency) {
        switch (fromCurrency) {
            case "R$C":
                return String.format(
                        Locale.ENGLISH,
                        "%s%s",
                        showCurrency ? "R$ " : "",
                        new DecimalFormat("#,###,##0.00").format((double)fromValue / (double)100)
                );
            default:
                return String.format(
                        Locale.ENGLISH,
                        "%s%s",
                        new DecimalFormat("#,###,###.##").format((double)fromValue / (double)100),
                        showCurrency ? " pts" : ""
                );
        }
    }

    public enum DocStatus {
        DOC_PENDING("doc-pending"),
        DOC_OK("doc-ok"),
        DOC_NOT_OK("doc-nok"),
        RECEIPT_PENDING("receipt-pending"),
        RECEIPT_OK("receipt-ok"),
        RECEIPT_NOT_OK("receipt-nok"),
        PAY_PENDING("batch-pending"),
        PAY_OK("batch-ok"),
        PAY_NOT_OK("batch-nok");

        public final String code;

        DocStatus(String code) {
            this.code = code;
        }

        /**
         * Case-insensitive match; null, empty or unknown codes become DOC_PENDING, which
         * isEligible treats as blocking a new order.
         */
        public static DocStatus fromCode(String code) {
            if (code != null) {
                for (DocStatus v : DocStatus.values()) { if (v.code.equalsIgnoreCase(code)) return v; }
            }
            return DOC_PENDING;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public String accountId;
    public String userKey;
    public String sessionId;
    public ApiClient apiClient;

    /**
     * Held weakly, so the shared instance does not keep the Context reachable; once cleared, load
     * results are not delivered.
     */
    public WeakReference<Context> contextRef;

    public ResultListener listener;

    /**
     * Keyed by Season.getId(), cleared and refilled by each successful response, so Season objects
     * kept from an earlier load are no longer the ones stored.
     */
    public Map<String, Season> seasonsById = new HashMap<>();

    public Map<String, List<Season>> seasonsBySource = new HashMap<>();

    public List<AccountHolder> documents = new ArrayList<>();

    /**
     * value is in hundredths of the season's fromCurrency; formatting needs seasonId to be in
     * seasonsById, since the season supplies the currency code.
     */
    public class BaseEntry {
        public String seasonId;
        public long updatedAt;
        public int value;

        /**
         * Only a positive value gets "+ "; zero and negatives get "- " before the magnitude, so
         * value -250 in an "R$C" season with both flags gives "- R$ 2.50".
         */
        public String formatValue(boolean showSign, boolean showCurrency) {
            return String.format(
                    "%s%s",
                    showSign ? (value > 0 ? "+ " : "- ") : "",
                    WalletManager.formatCurrency(getSeason(seasonId).fromCurrency, Math.abs(value), showCurrency)
            );
        }
    }

    public class Movement extends BaseEntry {
        /**
         * season_id, value and updated_at are required; a missing one throws JSONException out of
         * the load callback.
         */
        public Movement(JSONObject o) throws JSONException {
            seasonId = o.getString("season_id");
            value = o.getInt("value");
            o.optString("note", "");
            updatedAt = o.getLong("updated_at");
        }
    }

    public class Order extends BaseEntry {
        public DocStatus status;
        /**
         * _id, season_id, from_value and updated_at are required; from_value becomes the entry
         * value, and a missing status maps to DOC_PENDING.
         */
        public Order(JSONObject o) throws JSONException {
            o.getString("_id");
            seasonId = o.getString("season_id");
            o.optString("document_id", "");
            value = o.getInt("from_value");
            o.optString("note", "");
            updatedAt = o.getLong("updated_at");
            status = DocStatus.fromCode(o.optString("status", ""));
        }
    }

    public class Season {
        public String id;
        public String source;
        public String name;
        public String fromCurrency;
        public String toCurrency;
        public int minFromValue;
        public double conversionRate;
        public int balance;
        public long startAt;
        public long endAt;
        public boolean requiresReceipt;
        public List<Movement> movements;
        public List<Order> orders;

        /**
         * The balance is read from the key named by from_currency, so from_currency "R$C" reads
         * the object's "R$C" field, defaulting to 0; movements and orders start empty and are
         * filled by loadAccount.
         */
        public Season(JSONObject o) throws JSONException {
            id = o.getString("_id");
            source = o.getString("source");
            name = o.getString("name");
            fromCurrency = o.getString("from_currency");
            toCurrency = o.getString("to_currency");
            minFromValue = o.getInt("min_from_value");
            conversionRate = o.getDouble("currency_conversion");
            startAt = o.getLong("start_at");
            endAt = o.getLong("end_at");
            requiresReceipt = o.optBoolean("requires_receipt", false);
            movements = new ArrayList<>();
            orders = new ArrayList<>();
            balance = o.optInt(fromCurrency, 0);
        }

        /**
         * With minFromValue 1000, a balance of 500 is refused while server time is before endAt
         * but accepted after it if no order blocks; a zero or negative balance is refused either
         * way, and orders in DOC_NOT_OK, RECEIPT_NOT_OK or PAY_OK do not block.
         */
        public boolean isEligible() {
            boolean isOpen = AppContext.instance.getServerTime() < endAt;
            boolean isMinValue = balance >= minFromValue;
            if (balance <= 0)
                return false;
            if (isOpen && !isMinValue)
                return false;
            // an order that is still pending or in progress blocks a new one
            for (Order o : orders) {
                switch(o.status) {
                    case DOC_PENDING:
                    case RECEIPT_PENDING:
                    case DOC_OK:
                    case RECEIPT_OK:
                    case PAY_PENDING:
                        return false;
                    case DOC_NOT_OK:
                    case RECEIPT_NOT_OK:
                        break;
                }
            }
            return true;
        }

        public String getId() {
            return id == null ? "" : id;
        }

        public String getName() { return name == null ? "" : name; }

        /**
         * Divides the balance by conversionRate and truncates toward zero: balance 10000 at rate
         * 2.0 gives 5000, shown as "R$ 50.00" when toCurrency is "R$C"; a rate of 0 yields
         * Infinity, which the int cast turns into Integer.MAX_VALUE.
         */
        public String formatTargetAmount(boolean showCurrency) {
            return WalletManager
                    .formatCurrency(toCurrency, (int)(balance / conversionRate), showCurrency);
        }

        public String formatAmount(boolean showCurrency) {
            return WalletManager
                    .formatCurrency(fromCurrency, balance, showCurrency);
        }
    }

    public class AccountHolder {
        public String id;
        public String fullName;
        public String cpf;
        public String email;
        public String street;
        public String complement;
        public String neighborhood;
        public String city;
        public String state;
        public String country;
        public String zipcode;
        public long birth;
        public String url;

        /**
         * Only _id is required; the other fields fall back to an empty string or 0.
         */
        public AccountHolder(JSONObject o) throws JSONException {
            id = o.getString("_id");
            fullName = o.optString("full_name", "");
            cpf = o.optString("cpf", "");
            birth = o.optLong("birth", 0);
            email = o.optString("email", "");
            String phoneNumber = o.optString("phone", "");
            street = o.optString("street", "");
            complement = o.optString("complement", "");
            neighborhood = o.optString("neighborhood", "");
            city = o.optString("city", "");
            state = o.optString("state", "");
            country = o.optString("country", "");
            zipcode = o.optString("zipcode", "");
            String imageId = o.optString("image_id", "");
            url = o.optString("url", "");
            DocStatus.fromCode(o.optString("status", ""));
        }
    }

    /**
     * loadAccount reports NETWORK_ERROR for error code 0, codes from 500 up, or an unreadable
     * error, and FAILED for other errors.
     */
    public enum ResultCode {
        SUCCESS,
        FAILED,
        NETWORK_ERROR
    }

    public interface ResultListener {
        void onResult(ResultCode code);
    }

    /**
     * Adds req_id, the current time in milliseconds, to the caller's own object, then posts it as
     * JSON to the order endpoint with the token in the query.
     */
    public void postRequest(JSONObject body, JsonResponseCallback handler) {
        String urlPart = "/ledger/order/?mas_token=" + apiClient.token;
        try {
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        Request request = new Request.Builder()
                .url(apiClient.baseUrl + urlPart)
                .headers(apiClient.headers)
                .method("POST", requestBody)
                .tag(Object.class, Notification.NotificationType.NOTIFICATION_QUIZ)
                .build();
        if (AppContext.debugEnabled)
            Log.d("WALLETLOG", request.toString() + " - body: " + body.toString());
        // Enqueued, so the call and its retry pauses run off the calling thread.
        apiClient.okHttpClient.newCall(request).enqueue(handler);
    }

    public Season getSeason(String seasonId) {
        if (seasonsById == null) {
            return null;
        }
        return seasonsById.get(seasonId);
    }

    private void loadAccount() {
        JsonResponseCallback cb = new JsonResponseCallback() {

            @Override
            public void onRequestError(RequestException error,
            Object requestTag, NotificationType notificationType) {
                try {
                    Log.e("WALLETLOG", "loadAccount error: " + error.message);
                    Log.e("WALLETLOG", "loadAccount response: " + requestTag.toString());
                } catch (Exception e) {}

                // Example: 404 reports FAILED, while 0 or 503 reports NETWORK_ERROR; if reading
                // the code throws, the error also counts as a network failure.
                boolean isNetworkError = false;
                try {
                    int code = error.code;
                    if (code == 0 || code >= 500
                    ) isNetworkError = true;
                } catch (Exception e) {
                    isNetworkError = true;
                }
                // Posted to the main looper, with the listener read again inside run so the one
                // set at that moment receives it; with no context or listener the result is
                // dropped.
                Context context = contextRef.get();
                if (context != null && listener != null) {
                    final boolean finalIsNetworkError = isNetworkError;
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onResult(finalIsNetworkError ? ResultCode.NETWORK_ERROR : ResultCode.FAILED);
                        }
                    });
                }
            }

            @Override
            public void onResponseSuccess(Object requestTag,
            NotificationType notificationType) throws JSONException {
                // The parsed reply arrives as requestTag; its "body" object holds "data", which
                // carries the seasons, movements, orders and documents arrays.
                JSONObject body = ((JSONObject) requestTag).optJSONObject("body");
                try {
                    AppLog.log("WALLETLOG", "loadAccount response: " + body.toString());
                } catch (Exception e) {}

                JSONObject data = body.optJSONObject("data");

                JSONObject balanceObj = data.optJSONObject("balance");
                JSONArray movements = data.optJSONArray("movements");
                JSONArray orders = data.optJSONArray("orders");
                JSONArray seasons = data.optJSONArray("seasons");
                JSONArray holders = data.optJSONArray("documents");

                // Cleared before parsing, so a JSONException partway through leaves only the
                // seasons parsed before it.
                seasonsById.clear();
                seasonsBySource.clear();
                
                // All four arrays must be present, as optJSONArray gives null for a missing key
                // and its length is read directly.
                for (int i=0;i<seasons.length();i++) {
                    Season season = new Season(seasons.getJSONObject(i));
                    seasonsById.put(season.getId(), season);
                    if (seasonsBySource.containsKey(season.source)) {
                        seasonsBySource.get(season.source).add(season);
                    } else {
                        List<Season> list = new ArrayList<>();
                        list.add(season);
                        seasonsBySource.put(season.source, list);
                    }
                }

                // Seasons are built first so entries can be attached by id; an entry whose
                // season_id matches no loaded season is dropped.
                for (int i=0;i<movements.length();i++) {
                    Movement movement = new Movement(movements.getJSONObject(i));
                    Season season = seasonsById.get(movement.seasonId);
                    if (season != null) {
                        season.movements.add(movement);
                    }
                }

                for (int i=0;i<orders.length();i++) {
                    Order order = new Order(orders.getJSONObject(i));
                    Season season = seasonsById.get(order.seasonId);
                    if (season != null) {
                        season.orders.add(order);
                    }
                }

                documents.clear();
                for (int i=0;i<holders.length();i++) {
                    AccountHolder holder = new AccountHolder(holders.getJSONObject(i));
                    documents.add(holder);
                }

                Context context = contextRef.get();
                if (context != null && listener != null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onResult(ResultCode.SUCCESS);
                        }
                    });
                }
            }
        };
        // Fetches the whole account in one GET, with accountId in the path and the token in the
        // query.
        String urlPart = "/ledger/account/" + accountId + "?mas_token=" + apiClient.token;
        Request request = new Request.Builder()
                .url(apiClient.baseUrl + urlPart)
                .headers(apiClient.headers)
                .get()
                .tag(Object.class, Notification.NotificationType.NOTIFICATION_WALLET)
                .build();
        if (AppContext.debugEnabled)
            Log.d("WALLETLOG", request.toString());
        apiClient.okHttpClient.newCall(request).enqueue(cb);
    }

    /**
     * Returns without calling the listener if any required field is null; a new call replaces the
     * stored listener.
     */
    public void load(ResultListener listener) {
        if (this.apiClient == null) { return; }
        if (this.accountId == null) { return; }
        if (this.userKey == null) { return; }
        if (this.sessionId == null) { return; }
        if (this.contextRef == null) { return; }
        this.listener = listener;
        loadAccount();
    }

    public void uploadFile(File file, JsonResponseCallback handler) {
        String urlPart = "/ledger/file/?mas_token=" + apiClient.token;
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);
        // Decomposes accented letters and strips every non-ASCII char, so "ação.jpg" is sent as
        // "acao.jpg".
        String filename = Normalizer.normalize(file.getName(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
        MediaType contentType = MediaType.parse("image/jpeg");
        // Sent as image/jpeg whatever the file holds; OkHttp reads the file when the body is
        // written, so it must stay in place until the upload runs.
        RequestBody fileBody = RequestBody.create(contentType, file);
        requestBodyBuilder.addPart(
                MultipartBody.Part.createFormData("file", filename, fileBody)
        );
        requestBodyBuilder.addFormDataPart("req_id", String.valueOf(System.currentTimeMillis()));
        MultipartBody requestBody = requestBodyBuilder.build();
        Request request = new Request.Builder()
                .url(apiClient.baseUrl + urlPart)
                .headers(apiClient.headers)
                .method("POST", requestBody)
                .tag(Object.class, Notification.NotificationType.NOTIFICATION_QUIZ)
                .build();
        if (AppContext.debugEnabled)
            Log.d("WALLETLOG", request.toString() + " - upload file");
        apiClient.okHttpClient.newCall(request).enqueue(handler);
    }
}
