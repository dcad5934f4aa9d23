/*
 * Closes the drawer, clears the stored opt-out for the phone state permission, and marks
 * phoneStateSent on the menu's app state. It then shows the permission fragment on top of the root
 * container. The menu context must be an AppCompatActivity, or each cast here throws
 * ClassCastException.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.ChatDatabase;
import chat.fragment.PhoneStatePermissionFragment;
import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.school.box.R;

public class PhoneStatePermissionListener implements View.OnClickListener {

    private final ProfileNavigationMenu menu;

    public PhoneStatePermissionListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);

        // Deleting this setting removes a stored opt-out, so the permission prompt can be offered
        // again.
        ChatDatabase.instance.deleteSetting("DISABLE_PHONE_STATE_PERMISSION");

        menu.appState.phoneStateSent = true;

        // Only the top back-stack entry is popped, and only when one exists, before the new
        // fragment is added.
        if (((AppCompatActivity) menu.context).getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((AppCompatActivity) menu.context).getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = ((AppCompatActivity) menu.context).getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.root, new PhoneStatePermissionFragment());
        // Adding the transaction to the back stack lets Back remove the fragment again.
        transaction.addToBackStack("phone_state_fragment");
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
