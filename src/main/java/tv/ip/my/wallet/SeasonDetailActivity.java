/*
 * Shows one season's name, its amount, its target amount and a list of its movements, all read
 * from WalletManager by the "season_id" extra. When the season is eligible, Send opens
 * ReceiptActivity or OrderFormActivity with the same season id. Otherwise it shows a dialog with
 * the season's minimum amount.
 */
package tv.ip.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.BaseActivity2;
import app.wallet.SeasonDetailDismissListener;
import app.wallet.WalletManager;
import tv.ip.school.box.R;

/**
 * One season of the wallet (intent extra "season_id"): its balance, what it converts to and its
 * movements. Sending opens the order form, or the receipt screen when the season requires a
 * receipt; a season that cannot take an order yet shows its minimum amount in a dialog.
 */
public class SeasonDetailActivity extends BaseActivity2 {

    public String seasonId = "";
    /**
     * Holds the most recent minimum-amount dialog; every ineligible tap on Send replaces it with a
     * new one.
     */
    public AppCompatDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_detail);
        String extra = getIntent().getStringExtra("season_id");
        if (extra != null) {
            seasonId = extra;
        }
        final WalletManager.Season season = WalletManager.getInstance().getSeason(seasonId);
        // An unknown or missing id closes the screen at once, and the return skips filling any
        // views.
        if (season == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.txt_title)).setText(season.getName());
        ((TextView) findViewById(R.id.txt_amount)).setText(season.formatAmount(true));
        ((TextView) findViewById(R.id.txt_target_amount)).setText(season.formatTargetAmount(true));

        List<String> rows = new ArrayList<>();
        for (WalletManager.Movement movement : season.movements) {
            // Each row is the movement date as dd/MM/yyyy, then two spaces, then the formatted
            // value.
            rows.add(DateFormat.format("dd/MM/yyyy", movement.updatedAt) + "  " + movement.formatValue(true, true));
        }
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (season.isEligible()) {
                    // requiresReceipt decides the next screen; both screens read the same
                    // "season_id" extra.
                    Intent intent = new Intent(SeasonDetailActivity.this, season.requiresReceipt ? ReceiptActivity.class : OrderFormActivity.class);
                    intent.putExtra("season_id", season.getId());
                    startActivity(intent);
                    return;
                }
                dialog = new AppCompatDialog(SeasonDetailActivity.this);
                dialog.setContentView(R.layout.dialog_season_detail);
                ((TextView) dialog.findViewById(R.id.txt_message)).setText(
                        WalletManager.formatCurrency(season.fromCurrency, season.minFromValue, true));
                dialog.findViewById(R.id.btn_close).setOnClickListener(new SeasonDetailDismissListener(SeasonDetailActivity.this));
                dialog.show();
            }
        });
    }
}
