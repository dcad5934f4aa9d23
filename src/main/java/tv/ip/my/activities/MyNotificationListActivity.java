/*
 * Shows notifications through a NotificationListFragment placed in R.id.chat_fragment, keeping the
 * fragment the system restores when the activity is recreated. On create it sets window flags so
 * the screen can show over the lock screen and turn the display on. It also marks every my_invite
 * row with status 1 as status 2. The four filter menu items pass an InviteFilter to the fragment
 * and show the chosen item's title in the filter box. On resume it finishes when the controller
 * has a channel id but is not connected.
 */
package tv.ip.my.activities;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.listeners.BaseActivity2;
import app.database.ChatDatabase;
import chat.fragment.NotificationListFragment;
import java.util.Locale;

import tv.ip.school.box.R;

public class MyNotificationListActivity extends BaseActivity2 {

    public NotificationListFragment listFragment;
    /**
     * Both views are changed only by onOptionsItemSelected, which puts the chosen item's title in
     * filterText and shows filterBox.
     */
    public TextView filterText;

    public View filterBox;

    @Override
    public void onBackPressed() {
        // Back-stack entries are popped first; the activity finishes only when none remain.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.notifications);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentById(R.id.chat_fragment);
        // After recreation the fragment manager restores the fragment itself, so adding another
        // would stack a second list in the same container.
        if (savedInstanceState != null && existing instanceof NotificationListFragment) {
            listFragment = (NotificationListFragment) existing;
        } else {
            listFragment = new NotificationListFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.chat_fragment, listFragment);
            ft.commit();
        }

        this.filterBox = findViewById(R.id.filter_box);
        this.filterText = findViewById(R.id.txt_filter);

        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // mark all pending invites as seen
        SQLiteOpenHelper helper = ChatDatabase.instance;
        // Locks on the shared helper object, so other code that synchronizes on it cannot use the
        // database in between.
        synchronized (helper) {
            SQLiteDatabase writableDb = helper.getWritableDatabase();

            ContentValues update = new ContentValues();
            update.put("status", 2);

            // Only rows whose status is 1 change, and they become 2. The argument is formatted
            // with an English locale so the digit stays ASCII.
            writableDb.update("my_invite", update, "status=?", new String[]{String.format(Locale.ENGLISH, "%d", 1)});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);

        MenuItem f = menu.findItem(R.id.menu_filter);
        // The menu_filter item is hidden as soon as the menu is inflated.
        f.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each filter id applies its filter and labels the box with the item's title. Every id,
        // filter or not, is then also passed to the superclass.
        if (listFragment!=null) {
            if (id==R.id.menu_filter_all) {
                listFragment.applyFilter(NotificationListFragment.InviteFilter.ALL);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id==R.id.menu_filter_call) {
                listFragment.applyFilter(NotificationListFragment.InviteFilter.CALL);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id==R.id.menu_filter_live) {
                listFragment.applyFilter(NotificationListFragment.InviteFilter.LIVE);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            } else if (id==R.id.menu_filter_friend) {
                listFragment.applyFilter(NotificationListFragment.InviteFilter.FRIEND);
                filterText.setText(item.getTitle());
                filterBox.setVisibility(View.VISIBLE);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same check as the nearby list: the screen closes when a channelId is set but the
        // controller is not connected.
        if (controller.channelId != null && !controller.connected) {
            finish();
        }
    }
}
