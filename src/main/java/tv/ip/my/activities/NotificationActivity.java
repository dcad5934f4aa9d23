/*
 * Shows one stored call invite, chosen by the id in the launching intent's "EXTRA_ID" extra, with
 * its topic and message. For mode 6 it also shows a button that opens the invite's channel. The
 * screen closes itself when no invite is found, when the toolbar's back arrow is tapped, and after
 * the button opens the channel.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.database.ChatDatabase;
import app.channel.model.CallInvite;
import app.ui.listeners.BaseActivity2;
import tv.ip.school.box.R;

public class NotificationActivity extends BaseActivity2  {

    /**
     * Loaded once in onCreate. Everything after the lookup assumes it is non-null, and the
     * button's click handler reads it again later.
     */
    public CallInvite notification = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notifications);

        Intent intent = this.getIntent();
        if(intent != null){
            String intentId = intent.getStringExtra("EXTRA_ID");
            this.notification = ChatDatabase.instance.getInviteById(intentId);
        }

        // A missing intent and an id with no stored invite both leave this null, so the screen
        // closes before any view is filled. The return is needed because finish alone does not
        // stop the rest of onCreate from running.
        if (this.notification == null) {
            this.finish();
            return;
        }

        Toolbar mToolbar = this.findViewById(R.id.app_bar);
        if (mToolbar != null) {
            mToolbar.setTitle(R.string.notifications);
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
            this.setSupportActionBar(mToolbar);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        TextView title = (TextView) this.findViewById(R.id.txt_title);
        TextView message = (TextView) this.findViewById(R.id.txt_message);
        TextView channelTxt = (TextView) this.findViewById(R.id.txt_channel);

        // The title shows the invite's topic and the message its text, both as stored.
        title.setText(this.notification.topic);
        message.setText(this.notification.message);

        View actionView = this.findViewById(R.id.action_view);
        Button actionBtn = this.findViewById(R.id.action_btn);

        // Both are hidden by default, so only mode 6 invites ever show the action row or the
        // channel name.
        actionView.setVisibility(View.GONE);
        channelTxt.setVisibility(View.GONE);


        // mode 6 carries a channel the user can open from here
        if(this.notification.callMode == 6){

            // The channel name line appears only for group channels; other channels leave it
            // hidden even in mode 6.
            if(controller.isGroupChannel(this.notification.channel)){
                String channelName = controller.getChannelName(this.notification.channel);
                channelTxt.setVisibility(View.VISIBLE);
                channelTxt.setText(channelName);
            }

            actionView.setVisibility(View.VISIBLE);
            actionBtn.setText(controller.isClassChannel(this.notification.channel) ?
                    "Acessar turma" :
                    "Acessar canal"
            );

            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A password on the invite is saved under "last_password" before the channel
                    // is opened, and apply writes it in the background. An invite without a
                    // password leaves any earlier saved value untouched.
                    if(notification.password != null){
                        SharedPreferences settings = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("last_password", notification.password);
                        editor.apply();
                    }

                    openChannel(notification.channel);
                    finish();
                }
            });
        }

    }



}
