/*
 * Shows the favorites list in a ChannelListFragment created with IS_FAVORITE set, under a
 * ViewAnimator toolbar whose child 1 holds the search input and whose child 0 is shown when search
 * is closed. Text in the search input goes to channelListener.filter, which does nothing until
 * onChannelListAttached stores a callback. The listener from createListener forwards player
 * requests to showPlayerFragment and online-state changes to favoritesFragment. onCreate must run
 * first, because it assigns the views and the fragment that every handler reads.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.ContextEventListener;
import chat.fragment.ChannelListFragment;
import app.ui.listeners.BaseActivity2;

import tv.ip.school.box.R;

public class FavoriteChannelsActivity extends BaseActivity2 {

    public ViewAnimator viewAnimator;
    public ChannelListFragment favoritesFragment;
    public EditText searchInput;

    @Override
    public ContextEventListener createListener() {
        // Each callback relays to this activity. An online change is dropped while
        // favoritesFragment is still null, for example if one arrives before onCreate has assigned
        // it.
        return new ContextEventListener(this) {
            @Override
            public void onShowPlayer(final boolean b, final boolean b2, final boolean b3, final String s) {
                FavoriteChannelsActivity.this.showPlayerFragment(b, b2, b3, s, true);
            }

            @Override
            public void onOnlineChanged(boolean status) {
                if (FavoriteChannelsActivity.this.favoritesFragment != null) {
                    FavoriteChannelsActivity.this.favoritesFragment.onOnlineStateChanged(status);
                }
            }
        };
    }

    /**
     * Null until onChannelListAttached supplies it. Every filter call below checks for null, so
     * typing before then does nothing.
     */
    public MyMainActivity.ListTabCallback channelListener;

    @Override
    public void onChannelListAttached(MyMainActivity.ListTabCallback channelListener) {
        this.channelListener = channelListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_channels);

        viewAnimator = findViewById(R.id.view_animator);

        ImageButton btn_back = findViewById(R.id.btn_back);
        ImageButton btnClearSearch = findViewById(R.id.btn_clear_search);
        ImageButton btn_close_search = findViewById(R.id.btn_close_search);
        ImageButton btn_open_search = findViewById(R.id.btn_open_search);
        ImageButton btn_ok = findViewById(R.id.btn_ok);

        btn_open_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                viewAnimator.setDisplayedChild(1);
                searchInput.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        btn_close_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                viewAnimator.setDisplayedChild(0);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The clear button works in two stages. With text present, a press empties the
                // field and resets the filter; a press on an empty field closes search. Emptying
                // the field also fires onTextChanged, so the filter sees ("", false) and then ("",
                // true).
                if (searchInput.getText().length() > 0) {
                    searchInput.setText("");
                    if (channelListener != null) {
                        channelListener.filter("", true);
                    }
                } else {
                    viewAnimator.setDisplayedChild(0);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        // This is assigned after the click listeners above, which works because they read
        // searchInput only when tapped, after onCreate has returned.
        searchInput = findViewById(R.id.search_input);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int n, final KeyEvent keyEvent) {
                // An empty submit is ignored and the keyboard stays open. Returning false lets the
                // editor still perform its default action.
                if (searchInput.length() > 0) {
                    if (channelListener != null) {
                        channelListener.filter(searchInput.getText().toString(), true);
                    }
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
            }

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                if (channelListener != null) {
                    // This runs on every edit, including setText calls, and passes false;
                    // submitted or cleared searches pass true instead.
                    channelListener.filter(charSequence, false);
                }
            }
        });

        // After re-creation the fragment manager restores the fragment into the container. It is
        // reused here, and the early return stops a duplicate from being added. The listeners
        // above are already set by this point.
        favoritesFragment = (ChannelListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (favoritesFragment != null) {
            return;
        }
        favoritesFragment = new ChannelListFragment();
        final Bundle bundle = new Bundle();
        // The flag is carried in the arguments bundle, which the fragment manager keeps when it
        // re-creates the fragment.
        bundle.putBoolean("IS_FAVORITE", true);
        favoritesFragment.setArguments(bundle);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction backStackTransaction = supportFragmentManager.beginTransaction();
        backStackTransaction.add(R.id.fragment_container, favoritesFragment);
        // commit is asynchronous, so favoritesFragment is assigned now but may not be attached
        // until the transaction runs.
        backStackTransaction.commit();
    }
}
