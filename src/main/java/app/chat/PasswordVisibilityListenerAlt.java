/*
 * Same click toggle as PasswordVisibilityListener: each click flips the field between hidden and
 * visible password input and swaps the button's icon.
 */
package app.chat;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import tv.ip.school.box.R;

public class PasswordVisibilityListenerAlt implements View.OnClickListener {
    public final EditText passwordField;
    public final ImageButton toggleButton;
    public final Context context;

    public PasswordVisibilityListenerAlt(AppContext host, EditText passwordField, ImageButton toggleButton, Context context) {
        this.passwordField = passwordField;
        this.toggleButton = toggleButton;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        int inputType = passwordField.getInputType();
        // A visible field holds 0x91, which masked with 0x90 gives 0x90, so the hidden branch
        // runs; a hidden field's 0x81 gives 0x80 and takes the other branch.
        if ((inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // switch to hidden password
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Setting the input type overwrites every earlier flag on the field, not only the
            // password variation.
            toggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_24dp));
        } else {
            // switch to visible password
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            toggleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_off_24dp));
        }
    }
}
