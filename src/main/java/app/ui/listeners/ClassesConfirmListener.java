/*
 * Dialog button handler that passes any button press on to the classes activity's confirm handler,
 * ignoring which button was pressed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class ClassesConfirmListener implements DialogInterface.OnClickListener {

    public final ClassesActivity2 activity;

    public ClassesConfirmListener(ClassesActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.onConfirmClicked();

    }

}
