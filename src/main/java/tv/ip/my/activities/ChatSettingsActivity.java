/*
 * Four rows, one per AutoDownloadType, each show the media types its flags allow and open a
 * multi-choice dialog to change them. onCreate binds the row and text views by index.
 * showChoiceDialog opens the dialog on a copy of that type's flags, and updateStatusTexts redraws
 * every summary from appContext.settings. Index i ties three orders together: the rows and texts
 * arrays, AutoDownloadType.values(), and the flag positions that mediaNames follows.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.ui.listeners.AutoDownloadSettingsListener;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.ChatSettingsChoiceListener;
import app.ui.listeners.ChatSettingsDismissListener;
import tv.ip.school.box.R;

/**
 * Chat settings from the drawer: which media (images, audio, videos, documents) are downloaded
 * automatically, for chats and channels, on Wi-Fi and on mobile data.
 */
public class ChatSettingsActivity extends BaseActivity2 {

    public AppContext appContext;
    /**
     * Index i holds the summary for AutoDownloadType.values()[i]; it is filled in onCreate before
     * the first updateStatusTexts.
     */
    public TextView[] statusTexts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = AppContext.instance;
        setContentView(R.layout.activity_chat_settings);
        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.view_btn_chat_settings);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // In AutoDownloadType order
        int[] rows = {R.id.btn_auto_download_chat_wifi, R.id.btn_auto_download_chat_mobile,
                R.id.btn_auto_download_channel_wifi, R.id.btn_auto_download_channel_mobile};
        int[] texts = {R.id.txt_auto_download_chat_wifi, R.id.txt_auto_download_chat_mobile,
                R.id.txt_auto_download_channel_wifi, R.id.txt_auto_download_channel_mobile};
        statusTexts = new TextView[texts.length];
        for (int i = 0; i < rows.length; i++) {
            statusTexts[i] = findViewById(texts[i]);
            // Final copy of the type for the click listener; the row at index i opens the dialog
            // for values()[i], so reordering the enum or these arrays mismatches rows and
            // settings.
            final AppSettings.AutoDownloadType type = AppSettings.AutoDownloadType.values()[i];
            findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChoiceDialog(type);
                }
            });
        }
        // Fills every summary once the views are bound; it reads all of statusTexts, so it must
        // stay after the loop.
        updateStatusTexts();
    }

    /** The media names, in the order of the auto-download flags. */
    public String[] mediaNames() {
        // The order must follow the flag positions: the name at index j labels flag j, both in the
        // dialog and in the summaries.
        return new String[]{getString(R.string.auto_download_images), getString(R.string.auto_download_audio),
                getString(R.string.auto_download_videos), getString(R.string.auto_download_documents)};
    }

    public void showChoiceDialog(AppSettings.AutoDownloadType type) {
        // Cloned, so the dialog's toggles land in a copy shared by the choice and apply listeners,
        // not in the array that getAutoDownloadFlags returned.
        boolean[] checked = appContext.settings.getAutoDownloadFlags(type).clone();
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(mediaNames(), checked, new ChatSettingsChoiceListener(this, checked))
                .setPositiveButton(R.string.apply, new AutoDownloadSettingsListener(this, type, checked))
                .setNegativeButton(R.string.cancel, new ChatSettingsDismissListener(this))
                .show();
    }

    /** Shows, under each row, the media its flags allow. */
    public void updateStatusTexts() {
        String[] names = mediaNames();
        for (int i = 0; i < statusTexts.length; i++) {
            boolean[] flags = appContext.settings.getAutoDownloadFlags(AppSettings.AutoDownloadType.values()[i]);
            StringBuilder text = new StringBuilder();
            // Stops at the shorter of the flags and names arrays; null flags give no names and so
            // the none text. For example, flags true, false, true, false give the first and third
            // names joined by a comma.
            for (int j = 0; flags != null && j < flags.length && j < names.length; j++) {
                if (flags[j]) {
                    text.append(text.length() > 0 ? ", " : "").append(names[j]);
                }
            }
            statusTexts[i].setText(text.length() > 0 ? text.toString() : getString(R.string.auto_download_none));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow finishes this activity and returns to the screen below it; there is no
            // pending state to save.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
