/*
 * Builds a small form in code: a single-line name field above an apply button, both padded 24 dp
 * from the screen edge. The keyboard's Done action and the button both go through createChannel.
 * createChannel trims the name, hands it to BaseActivity2.openChannel and closes this screen.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.listeners.BaseActivity2;
import tv.ip.school.box.R;

/**
 * Opened from the main screen (once camera and microphone are granted) to start a channel of
 * one's own: the user names it and enters it through BaseActivity2.openChannel.
 */
public class MyCreateChannelActivity extends BaseActivity2 {

    public EditText channelNameInput;
    public Button createButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        channelNameInput = new EditText(this);
        channelNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard shows a Done key, which the editor-action listener below turns into a
        // createChannel call.
        channelNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        channelNameInput.setSingleLine(true);
        layout.addView(channelNameInput);
        createButton = new Button(this);
        createButton.setText(R.string.apply);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChannel();
            }
        });
        layout.addView(createButton);
        channelNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Other keyboard actions return false, so the field keeps its default handling for
                // them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createChannel();
                    return true;
                }
                return false;
            }
        });
        setContentView(layout);
    }

    /** Enters the typed channel; an empty name does nothing. */
    public void createChannel() {
        // Trimming means a name of only spaces counts as empty and is ignored.
        String name = channelNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        openChannel(name);
        // Closed after opening the channel, so Back from the channel does not come back to this
        // form.
        finish();
    }
}
