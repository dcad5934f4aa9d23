package app.core.base.media;

import android.text.TextWatcher;

/**
 * Watcher of the country dialing code (DDI) field of the registration screen. Only the text after
 * the change matters there, so the other two TextWatcher callbacks do nothing and the subclass
 * implements afterTextChanged.
 */
public abstract class DdiTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
