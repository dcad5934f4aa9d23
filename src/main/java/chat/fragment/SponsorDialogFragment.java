/*
 * Shows a sponsor status panel built from four values: enabled, trustable, isWifi and an operator
 * name. newInstance stores them in the arguments bundle, onCreate reads them back into fields, and
 * onCreateView uses them to choose one icon and one message. Enabled and trustable gives the
 * active icon, enabled but not trustable gives the alert icon with an operator warning, and not
 * enabled gives the inactive icon with a Wi-Fi or non-Wi-Fi message. Except in the alert case,
 * close runs on its own after 12 seconds; close cancels any pending auto-close and asks the host
 * BaseActivity2 to hide the fragment.
 */
package chat.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.chat.AppContext;
import app.ui.listeners.BaseActivity2;

public class SponsorDialogFragment extends androidx.fragment.app.Fragment {
    public String operator;
    public boolean enabled, trustable, isWifi;
    public ImageView activeIcon, activeAlertIcon, inactiveIcon;
    public TextView messageView;
    public Runnable closeRunnable;
    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, so posted
     * runnables run on that thread.
     */
    public Handler handler = new Handler();

    /**
     * All four values go into the arguments bundle so they are read back in onCreate rather than kept
     * only in fields.
     */
    public static SponsorDialogFragment newInstance(boolean enabled, boolean trustable, boolean isWifi, String operador) {
        if(AppContext.debugEnabled)
            Log.d("SPONSORDIALOGLOG", "newInstance");
        SponsorDialogFragment fragment = new SponsorDialogFragment();
        Bundle args = new Bundle();
        args.putString("operator", operador);
        args.putBoolean("enabled", enabled);
        args.putBoolean("trustable", trustable);
        args.putBoolean("isWifi", isWifi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppContext.debugEnabled)
            Log.d("SPONSORDIALOGLOG", "onCreate");

        // getArguments() must be non-null, so the fragment must be built through newInstance.
        // Bundle.getString returns the default "" both when the key is absent and when null was
        // stored.
        operator = getArguments().getString("operator", "");

        enabled = getArguments().getBoolean("enabled", false);

        trustable = getArguments().getBoolean("trustable", false);

        isWifi = getArguments().getBoolean("isWifi", false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        if(AppContext.debugEnabled)
            Log.d("SPONSORDIALOGLOG", "onCreateView");
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_sponsor_info, container, false);
        messageView = view.findViewById(tv.ip.school.box.R.id.txt_message);
        ImageButton closeButton = view.findViewById(tv.ip.school.box.R.id.btn_close);
        view.findViewById(tv.ip.school.box.R.id.frame_view);
        activeIcon = view.findViewById(tv.ip.school.box.R.id.icon_active);
        activeAlertIcon = view.findViewById(tv.ip.school.box.R.id.icon_active_alert);
        inactiveIcon = view.findViewById(tv.ip.school.box.R.id.icon_inactive);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Only one of the three icons is made visible, chosen by the same enabled/trustable
        // branches that pick the message.
        if(enabled) {
            if(trustable) {
                activeIcon.setVisibility(View.VISIBLE);
                messageView.setText(getString(tv.ip.school.box.R.string.sponsor_active_message));
            } else {
                activeAlertIcon.setVisibility(View.VISIBLE);
                // operator is never null here when set through onCreate because of the empty default;
                // toUpperCase would throw on null.
                messageView.setText("ATENÇÃO! Para garantir que a isenção de internet seja ativada, verifique se o chip da operadora "+ operator.toUpperCase() + " está configurado para dados móveis. Caso não esteja, tarifas de dados são aplicáveis.");
            }
        } else {
            inactiveIcon.setVisibility(View.VISIBLE);
            // isWifi only affects the inactive message; the enabled branches never read it.
            if(isWifi) {
                messageView.setText(getContext().getString(tv.ip.school.box.R.string.sponsor_not_active_wifi_message));
            } else {
                messageView.setText(getContext().getString(tv.ip.school.box.R.string.sponsor_not_active_message));
            }
        }

        closeRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };
        // The panel closes itself after 12000 ms when it is active and trusted or when it is
        // inactive. The enabled-but-untrusted warning stays until the user taps close.
        if((trustable || !enabled)) {
            handler.postDelayed(closeRunnable, 12000);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(AppContext.debugEnabled)
            Log.d("SPONSORDIALOGLOG", "onDestroy");
    }

    public void close() {
        if(AppContext.debugEnabled)
            Log.d("SPONSORDIALOGLOG", "close");
        // Removing the pending runnable stops the timer from calling close a second time after a
        // manual close.
        handler.removeCallbacks(closeRunnable);
        try {
            // The host must be a BaseActivity2; a ClassCastException or any failure inside
            // hideFragment is caught and printed.
            if(getActivity() != null)
                ((BaseActivity2) getActivity()).hideFragment(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
