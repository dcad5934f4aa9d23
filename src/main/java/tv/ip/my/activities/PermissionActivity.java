/*
 * Compares the permissions in the intent with those already granted, then requests the missing
 * ones from the system, explains them first in a dialog, or reports straight away. Each path ends
 * in permissionResult, which posts the outcome and closes the screen. The settings launcher sends
 * the user back into checkPermissions(true), where anything still missing is a final denial. While
 * the screen is open, it marks the shared AppContext as active and keeps an empty listener
 * registered on it.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import tv.ip.permission.Permission;
import tv.ip.permission.RationaleClickListener;
import tv.ip.permission.SettingsClickListener;
import tv.ip.permission.bus.BusProvider;
import tv.ip.permission.bus.PermissionResultEvent;

/**
 * The screen a Permission request opens: it asks for the permissions passed in the intent extras
 * that are not granted yet, offers the app's settings page when they are denied, and posts one
 * PermissionResultEvent on the bus before it finishes.
 */
public class PermissionActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare it,
     * because it rechecks the permissions itself.
     */
    public static final int REQ_CODE_PERMISSION_REQUEST = 10;

    public String[] permissions;
    public String denyMessage;
    public String packageName;
    public boolean settingButton;
    public String deniedCloseText;
    public String rationaleConfirmText;
    public String settingButtonText;
    public ActivityResultLauncher<Intent> settingsLauncher;

    public AppContext service;
    public ContextEventListener listener;
    public boolean listenerRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.service = AppContext.instance;
        this.listener = new ContextEventListener() {
        };

        this.service.active = true;

        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra("permissions");
        denyMessage = intent.getStringExtra("deny_message");
        packageName = intent.getStringExtra("package_name");
        // When this extra is absent the settings button is offered; a missing package name falls
        // back to this app's own.
        settingButton = intent.getBooleanExtra("setting_button", true);
        deniedCloseText = intent.getStringExtra("denied_dialog_close_text");
        rationaleConfirmText = intent.getStringExtra("rationale_confirm_text");
        settingButtonText = intent.getStringExtra("Setting");
        if (packageName == null) packageName = getPackageName();
        // Back from the settings page: whatever is still missing counts as denied.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> checkPermissions(true));
        // The launcher is registered above, before this first check, because androidx requires
        // registration before the activity is started. The first pass uses false so that missing
        // permissions are asked for rather than reported as denied.
        checkPermissions(false);
    }

    /**
     * Returns each requested permission not yet held, in the order given. A null permissions extra
     * gives an empty list, which counts as all granted. For example, with CAMERA granted and
     * RECORD_AUDIO not, the result is [RECORD_AUDIO].
     */
    public ArrayList<String> neededPermissions() {
        ArrayList<String> needed = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!Permission.hasPermission(this, permission)) needed.add(permission);
            }
        }
        return needed;
    }

    public void checkPermissions(boolean fromSetting) {
        ArrayList<String> needed = neededPermissions();
        if (needed.isEmpty()) {
            permissionResult(true, null);
        } else if (fromSetting) {
            permissionResult(false, needed);
        } else {
            // A single permission needing a rationale is enough to show the explanation dialog for
            // the whole list, but only when a deny message was supplied.
            boolean showRationale = false;
            for (String permission : needed) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) showRationale = true;
            }
            if (showRationale && denyMessage != null && !denyMessage.isEmpty()) {
                new AlertDialog.Builder(this).setMessage(denyMessage).setCancelable(false)
                        .setNegativeButton(rationaleConfirmText, new RationaleClickListener(this, needed)).show();
            } else {
                requestNeededPermissions(needed);
            }
        }
    }

    public void requestNeededPermissions(ArrayList<String> needed) {
        ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_CODE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        // The outcome is read from the current grant state rather than from grantResults, so any
        // permission held by now is not reported as denied.
        ArrayList<String> denied = neededPermissions();
        if (denied.isEmpty()) {
            permissionResult(true, null);
        } else if (denyMessage == null || denyMessage.isEmpty()) {
            permissionResult(false, denied);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(denyMessage).setCancelable(false)
                    .setNegativeButton(deniedCloseText, (dialog, which) -> permissionResult(false, denied));
            if (settingButton) {
                builder.setPositiveButton(settingButtonText, new SettingsClickListener(this));
            }
            builder.show();
        }
    }

    /**
     * Sends the single outcome event, with null as the denied list on success, then closes without
     * a transition animation.
     */
    public void permissionResult(boolean grant, ArrayList<String> denied) {
        BusProvider.getInstance().post(new PermissionResultEvent(grant, denied));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate and onResume: the listener is removed and the shared context is no
        // longer marked active.
        this.service.removeListener(this.listener);
        this.service.active = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stops repeated resumes from adding the same listener more than once.
        if (!this.listenerRegistered) {
            this.service.addListener(this.listener);
            this.listenerRegistered = true;
        }
    }
}
