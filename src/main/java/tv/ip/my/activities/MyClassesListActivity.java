/*
 * Hosts the class list fragment under the title "Turmas". When the controller's room cache holds
 * exactly one room, it skips the list and opens that room's chat screen at once. The fragment is
 * added only when the container has none, so a recreated activity reuses the existing one.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.ui.listeners.BaseActivity2;
import app.chat.ContextEventListener;
import chat.fragment.ClassesListFragment;
import app.channel.model.BaseChat;
import app.channel.model.ChannelInfo;
import tv.ip.school.box.R;

public class MyClassesListActivity extends BaseActivity2 {
    /**
     * Fragment in R.id.fragment_container; it is taken from the FragmentManager or newly created
     * in onCreate.
     */
    public ClassesListFragment classesFragment;

    public Toolbar toolbar;
    public static final int NO_INDEX = 0;

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MyClassesListActivity", "onCreate");
        // Set before super.onCreate so the flag is already true while the base class's onCreate
        // runs.
        keepListener = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment, and finding it
        // here keeps a second copy from being added.
        classesFragment = (ClassesListFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (classesFragment == null) {
            classesFragment = ClassesListFragment.newInstance(2);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, classesFragment);
            transaction.commit();
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle("Turmas");
            // The navigation icon and the listener below both finish the activity, so the close
            // icon acts as back.
            toolbar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ImageButton closeSearchButton = (ImageButton) findViewById(R.id.btn_close_search);
        if (closeSearchButton != null) {
            closeSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        ImageButton clearSearchButton = (ImageButton) findViewById(R.id.btn_clear_search);
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        // With a single class, open its chat room directly
        if (((ArrayList) controller.roomCache.getRooms()).size() == 1) {
            ChannelInfo chat = (ChannelInfo) ((ArrayList) controller.roomCache.getRooms()).get(0);
            Intent chat_intent = new Intent(this, ChatRoomActivity.class);

            chat_intent.putExtra("EXTRA_CHANNEL", chat.name);
            startActivity(chat_intent);
            // Finishing right after the launch removes this list from the back stack, so back from
            // the chat does not return to a list of one.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs when a channel id is set but the controller reports no connection; no other
        // action is taken here.
        if (controller.channelId != null && !controller.connected) {
            Log.d("MyClassesListActivity", "onResume: mAppController.getChannel() != null");
        }
    }
}
