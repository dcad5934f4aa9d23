/*
 * Lets the user edit the Labs settings. onCreate copies the current values from
 * controller.settings into the switches, radio buttons and text fields before any listener is
 * attached, so filling the views writes nothing back. The encoder switch and the codec choice are
 * saved on each change, while both command pairs are saved together in onPause.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.chat.AppSettings;
import app.ui.listeners.BaseActivity2;
import tv.ip.school.box.R;

/**
 * Labs, the advanced options (drawer and channel options, after a warning): the hardware video
 * encoder and its codec, and the commands run on start and on a network change. Each is the
 * AppSettings setter that stores it in the settings database; the commands are stored when the
 * screen is left.
 */
public class LabsActivity extends BaseActivity2 {

    public Toolbar toolbar;
    public SwitchCompat hwEncoderSwitch;
    public RadioGroup encoderTypeGroup;
    public SwitchCompat initCommandSwitch;
    public EditText initCommandText;
    public SwitchCompat networkCommandSwitch;
    public EditText networkCommandText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labs);

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(R.string.btn_labs);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The listeners below capture this same settings object.
        final AppSettings settings = controller.settings;

        hwEncoderSwitch = findViewById(R.id.switch_hw_encoder);
        encoderTypeGroup = findViewById(R.id.group_encoder_type);
        initCommandSwitch = findViewById(R.id.switch_init_command);
        initCommandText = findViewById(R.id.edit_init_command);
        networkCommandSwitch = findViewById(R.id.switch_network_command);
        networkCommandText = findViewById(R.id.edit_network_command);

        // The values are set before the listeners are attached, so loading them does not call the
        // setters.
        hwEncoderSwitch.setChecked(settings.isHwEncoderEnabled());
        ((RadioButton) findViewById(settings.getHwEncoderType() == AppSettings.VideoCodec.H265 ? R.id.radio_h265 : R.id.radio_h264)).setChecked(true);
        initCommandSwitch.setChecked(settings.execOnInit);
        initCommandText.setText(settings.initCommand);
        networkCommandSwitch.setChecked(settings.execOnNetworkChange);
        networkCommandText.setText(settings.networkChangeCommand);

        hwEncoderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored immediately, with no confirmation.
                settings.setHwEncoderEnabled(isChecked);
            }
        });
        encoderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the H.265 button is stored as H.264.
                settings.setHwEncoderType(checkedId == R.id.radio_h265 ? AppSettings.VideoCodec.H265 : AppSettings.VideoCodec.H264);
            }
        });
    }

    @Override
    public void onPause() {
        // onPause also runs when the app goes to the background, so the commands are saved even if
        // the screen is never closed.
        super.onPause();
        AppSettings settings = controller.settings;
        // The switch state and the text are saved together, so a command's text is kept even while
        // its switch is off.
        settings.setOnInitCommand(initCommandSwitch.isChecked(), initCommandText.getText().toString());
        settings.setOnNetworkChangeCommand(networkCommandSwitch.isChecked(), networkCommandText.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the commands are then saved by onPause.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
