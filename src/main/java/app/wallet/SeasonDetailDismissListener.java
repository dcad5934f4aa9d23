/*
 * Click handler that closes the season detail screen's dialog, if there is one, when its view is
 * tapped.
 */
package app.wallet;

import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import tv.ip.my.wallet.SeasonDetailActivity;

public class SeasonDetailDismissListener implements View.OnClickListener {

    private final SeasonDetailActivity activity;

    public SeasonDetailDismissListener(SeasonDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppCompatDialog dialog = activity.dialog;
        // The null check covers the case where no dialog has been created yet.
        if (dialog != null) dialog.dismiss();
    }
}
