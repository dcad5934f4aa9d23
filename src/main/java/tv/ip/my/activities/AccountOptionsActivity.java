/*
 * Three buttons each open a yes/cancel dialog, and confirming calls unregisterDevice on the shared
 * controller with two flags that pick the scope. The screen keeps no state of its own. It only
 * stores the dialog it last showed in the inherited alertDialog field, and the Up arrow simply
 * closes the screen.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.BaseActivity2;
import tv.ip.school.box.R;

/**
 * Account options from the drawer: unregister this device, all the user's devices, or delete the
 * account (POST /device/{id}/unregister {all, account}). The reply (NOTIFICATION_SET_UNREGISTER)
 * is handled by BaseActivity2, which clears the session and closes the screens.
 */
public class AccountOptionsActivity extends BaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_options);
        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.view_btn_account);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // Flag pairs are (all, account): this device only is (false, false), every device is
        // (true, false) and the account is (false, true); the two flags are never both true here.
        confirmOnClick(R.id.btn_unregister_device, R.string.unregister_device_message, false, false);
        confirmOnClick(R.id.btn_unregister_all_devices, R.string.unregister_all_devices_message, true, false);
        confirmOnClick(R.id.btn_delete_account, R.string.delete_account_message, false, true);
    }

    public void confirmOnClick(int buttonId, final int messageId, final boolean all, final boolean account) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new dialog and overwrites alertDialog with it; Cancel has no
                // listener, so it only dismisses.
                alertDialog = new AlertDialog.Builder(AccountOptionsActivity.this)
                        .setMessage(messageId)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button sends the request; nothing on this
                                // screen waits for the reply or shows it.
                                controller.servicesController.unregisterDevice(all, account);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
