/*
 * Asks for Android runtime permissions through a builder: the setters fill public fields and each
 * returns this for chaining. The constructor loads default button texts and registers the object
 * on the Otto bus. check() requires a listener and a non-empty permission list. It reports a grant
 * at once when the API level is below 23 or every permission is already held, and otherwise starts
 * a permission activity with the settings as Intent extras. The outcome arrives later as a
 * PermissionResultEvent on the bus, which calls the listener and unregisters.
 */
package tv.ip.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Subscribe;

import java.util.Objects;

import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.bus.BusProvider;
import tv.ip.permission.bus.PermissionResultEvent;

public class Permission {

    public Context context;
    public PermissionListener listener;
    public String[] permissions;
    public String denyMessage;
    public String deniedCloseText, rationaleConfirmText;
    public String settingMessage;
    public Class activityClass;
    /**
     * Defaults to true, so the settings-button flag is sent as enabled unless it is turned off.
     */
    public boolean gotoSettingButton = true;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Permission(Context context) {
        this.context = context;

        // These defaults come from resources and can be replaced through the setters any time
        // before check().
        deniedCloseText = context.getString(R.string.permission_close);
        rationaleConfirmText = context.getString(R.string.permission_confirm);

        // Otto keeps this instance subscribed until unregister is called, and that happens only on
        // an immediate grant or when a result event arrives.
        BusProvider.getInstance().register(this);
    }

    public Permission setPermissionListener(PermissionListener permissionListener) {
        this.listener = permissionListener;
        return this;
    }

    public Permission setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permission setDeniedMessage(String message) {
        this.denyMessage = message;
        return this;
    }

    public Permission setDeniedCloseButtonText(String text) {
        this.deniedCloseText = text;
        return this;
    }

    public Permission setGotoSettingButton(boolean isSettingButton) {
        this.gotoSettingButton = isSettingButton;
        return this;
    }

    public Permission setRationaleConfirmText(String text) {
        this.rationaleConfirmText = text;
        return this;
    }

    public Permission setSettingMsgButton(String message) {
        this.settingMessage = message;
        return this;
    }

    public void check() {
        // requireNonNull throws NullPointerException carrying this message when no listener has
        // been set.
        Objects.requireNonNull(listener, "You must setPermissionListener() on Permission");
        if (permissions == null || permissions.length == 0) {
            // An empty array is rejected the same way as null, so check() needs at least one
            // permission.
            throw new NullPointerException("You must setPermissions() on Permission");
        }

        // Below API 23, permissions are granted at install time, so no runtime request is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onPermissionGranted();
            BusProvider.getInstance().unregister(this);
            return;
        }

        boolean selfPermission = true;
        if (context != null) {
            // The loop stops at the first permission not held; a single missing permission sends
            // the request to the activity.
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    selfPermission = false;
                    break;
                }
            }
        } else {
            selfPermission = false;
        }

        if (selfPermission) {
            listener.onPermissionGranted();
            BusProvider.getInstance().unregister(this);
        } else {
            Intent intent;
            if (activityClass == null) {
                intent = new Intent(context, PermissionActivity.class);
            } else {
                intent = new Intent(context, activityClass);
            }
            // These extra keys are the contract with the receiving activity, which must read the
            // same names.
            intent.putExtra("permissions", permissions);
            intent.putExtra("deny_message", denyMessage);
            intent.putExtra("package_name", context.getPackageName());
            intent.putExtra("setting_button", gotoSettingButton);
            intent.putExtra("denied_dialog_close_text", deniedCloseText);
            intent.putExtra("rationale_confirm_text", rationaleConfirmText);
            intent.putExtra("Setting", settingMessage);
            // NEW_TASK is required when startActivity is called from a Context that is not an
            // Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Delivers the permission result to the listener and unregisters from the bus.
     *
     * @param permissionResultEvent Results after authorization
     */
    @Subscribe
    public void onPermissionResult(PermissionResultEvent permissionResultEvent) {
        // Otto delivers each posted PermissionResultEvent to every registered subscriber of that
        // type, so each Permission still registered receives it.
        if (permissionResultEvent.grant) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(permissionResultEvent.deniedPermissions);
        }
        BusProvider.getInstance().unregister(this);
    }


}
