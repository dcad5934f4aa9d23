/*
 * Runnable that hides the matches activity's loader and shows a dialog that cannot be cancelled,
 * unless the activity is finishing. The dialog's close button is its only exit, and that button
 * finishes the activity.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import tv.ip.my.activities.MatchesActivity;
import tv.ip.permission.R;

public class EmptyMatchesDialog implements Runnable {

    public final MatchesActivity activity;

    public EmptyMatchesDialog(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // Nothing is touched and no dialog is built for an activity that is already finishing.
        if (activity.isFinishing()) return;

        activity.loaderView.setVisibility(View.GONE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTransparent);
        View view = activity.getLayoutInflater().inflate(tv.ip.school.box.R.layout.fragment_poll_empty_matches, null);
        final Button btnClose = (Button) view.findViewById(tv.ip.school.box.R.id.btn_close);
        dialogBuilder.setView(view);
        // Back press cannot dismiss the dialog, so the close button is the only exit, and it ends
        // the whole activity.
        dialogBuilder.setCancelable(false);
        try {
            dialogBuilder.show();
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        } catch (Exception ex) { }
    }
}
