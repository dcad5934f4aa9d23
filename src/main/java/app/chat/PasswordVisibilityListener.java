/*
 * Toggles a password field between hidden and visible text on each click of the button and swaps
 * the button's icon to match the new state.
 */
package app.chat;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import tv.ip.school.box.R;

public class PasswordVisibilityListener implements View.OnClickListener {
    public final EditText passwordField;
    public final ImageButton toggleButton;
    public final Context context;

    public PasswordVisibilityListener(AppContext host, EditText passwordField, ImageButton toggleButton, Context context) {
        this.passwordField = passwordField;
        this.toggleButton = toggleButton;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        int inputType = passwordField.getInputType();
        // The mask is the visible-password variation, 0x90; a hidden password field holds 0x81,
        // which masks to 0x80, so the test fails and the field is made visible.
        if ((inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // switch to hidden password
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // setInputType replaces the whole value, so any other input flags the field had before
            // are dropped by either branch.
            toggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_24dp));
        } else {
            // switch to visible password
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            toggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_off_24dp));
        }
    }
}
