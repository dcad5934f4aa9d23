/*
 * Switches an EditText between masked and visible password input on each click, and swaps the
 * button icon to match.
 */
package app.chat;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import tv.ip.school.box.R;

public class PasswordVisibilityToggle implements View.OnClickListener {
    public final Context context;
    public final ImageButton toggleButton;
    public final EditText inputField;

    public PasswordVisibilityToggle(AppContext owner, EditText inputField, ImageButton toggleButton, Context context) {
        this.inputField = inputField;
        this.toggleButton = toggleButton;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // The visible-password variation bit decides the current state. When it is set, the field
        // goes back to masked text and the button shows the plain visibility icon. Otherwise the
        // field becomes visible text and the button shows the off icon.
        if ( (this.inputField.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ==
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ) {

            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            this.toggleButton.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_24dp)
            );
        }
        else {
            inputField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

            this.toggleButton.setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_visibility_grey_off_24dp)
            );
        }
    }
}
