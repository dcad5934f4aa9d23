/*
 * Sets up the class screen on BaseActivity's tab machinery: setupTabs adds the tagged tabs,
 * createTabFragment builds the fragment for each TabType, and mapTabIndex shifts indexes when the
 * optional TMS tab is present. onCreate runs the base setup first and may then jump straight to
 * the TMS tab. A back press outside fullscreen raises a leave dialog that is kept in alertDialog.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.chat.AppContext;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ClassesConfirmListener;
import app.ui.listeners.ClassesDismissListener;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ChannelChatLimitedFragment;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.ChannelOptionsFragment;
import chat.fragment.WebViewFragment;
import tv.ip.school.box.R;

/**
 * The screen of a class: a channel opened outside a transmission (BaseActivity2.openChannel) or
 * from the classes list (EXTRA_CHANNEL; EXTRA_OPEN_TMS_FULL opens the class's TMS page). Its tabs
 * are the chat, the class's TMS page when there is one, the conference and the options. Leaving
 * asks for confirmation.
 */
public class ClassesActivity2 extends BaseActivity {

    /** The user asked for the class list to be loaded again. */
    public boolean refreshRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base setup already ended the activity, the tabs are left alone.
        if (isFinishing()) {
            return;
        }
        // An EXTRA tab exists only when tmsUrl was set, so without one this loop selects nothing
        // and the default tab stays.
        if (getIntent().getBooleanExtra("EXTRA_OPEN_TMS_FULL", false)) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // Tags are plain objects, so each one goes through TabType.fromTab before it is
                // compared.
                if (tab != null && TabType.fromTab(tab.getTag()) == TabType.EXTRA) {
                    tab.select();
                }
            }
        }
    }

    @Override
    public void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_chat_public_white_24px).setTag(TabType.CHAT));
        // With no tmsUrl only three tabs are added: chat, conference and options.
        if (appContext.settings.tmsUrl != null) {
            tabLayout.addTab(tabLayout.newTab().setIcon(appContext.settings.getOutrosOffIcon(this)).setTag(TabType.EXTRA));
        }
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_person_cam_white_24dp).setTag(TabType.CONFERENCE));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_baseline_more_horiz_24).setTag(TabType.SETTINGS));
        // This runs once before the listener is attached, because the listener only fires on later
        // selections.
        prepareTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager follows the chosen tab with a smooth scroll.
                viewPager.setCurrentItem(tab.getPosition(), true);
                prepareTabs();
                // Opening the chat clears tabState1, and opening the conference clears tabState2
                // and tabState3; updateTabState then refreshes the tabs from these values.
                if (TabType.fromTab(tab.getTag()) == TabType.CHAT) {
                    tabState1 = 0;
                } else if (TabType.fromTab(tab.getTag()) == TabType.CONFERENCE) {
                    tabState2 = 0;
                    tabState3 = 0;
                }
                updateTabState();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** The TMS tab sits between the chat and the default conference and options tabs. */
    @Override
    public int mapTabIndex(int tabIndex) {
        // With a TMS tab, index 0 stays 0, 1 becomes 2 and 2 becomes 3; without one, every index
        // is returned unchanged.
        return tabIndex > 0 && appContext.settings.tmsUrl != null ? tabIndex + 1 : tabIndex;
    }

    @Override
    public Fragment createTabFragment(TabType tabType) {
        switch (tabType) {
            case CHAT:
                // A daily message limit (0 included) selects the limited chat.
                if (AppContext.instance.settings.messagesPerDay >= 0) {
                    return new ChannelChatLimitedFragment();
                }
                return new ChannelChatFragment();
            case EXTRA:
                return WebViewFragment.newInstance(appContext.settings.tmsUrl, true, true);
            case CONFERENCE:
                return new ChannelConferenceFragment();
            case SETTINGS:
                return new ChannelOptionsFragment();
            default:
                // Any other tab type gets an empty Fragment.
                return new Fragment();
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen the base class handles the back press and no dialog is shown.
        if (fullscreen) {
            super.onBackPressed();
            return;
        }
        // Any earlier dialog is closed first, so alertDialog holds only the newest one.
        dismissAlert();
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.menu_exit_live_stream)
                .setPositiveButton(R.string.yes_leave, new ClassesConfirmListener(this))
                .setNegativeButton(R.string.cancel, new ClassesDismissListener(this))
                .create();
        // No dialog is shown for an activity that is already finishing.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /** Leaving the class was confirmed. */
    public void onConfirmClicked() {
        finish();
    }
}
