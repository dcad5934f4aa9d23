/*
 * Click handler that closes the order form's current alert dialog, if there is one, when the
 * cancel view is tapped.
 */
package app.wallet;

import android.app.AlertDialog;
import android.view.View;

import tv.ip.my.wallet.OrderFormActivity;

public class OrderFormCancelClickListener implements View.OnClickListener {
    private final OrderFormActivity activity;


    public OrderFormCancelClickListener(OrderFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = activity.alertDialog;
        // The field is checked because it can be null when no dialog has been created.
        if (dialog != null) dialog.dismiss();
    }
}
