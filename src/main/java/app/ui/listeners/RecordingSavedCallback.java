/*
 * Takes the file id of a finished recording and stops the timer. It names the recording from the
 * current date, time and session name, then saves it with the accumulated duration.
 * RecordingFinishedCallback receives the file id as its title argument.
 */
package app.ui.listeners;

import java.text.DateFormat;
import java.util.Locale;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class RecordingSavedCallback implements ResponseListener {

    public final BaseActivity activity;

    public RecordingSavedCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        String fileid = (String) o;

        activity.showProgress(false);
        activity.timerHandler.removeCallbacks(activity.timerRunnable);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String format24 = android.text.format.DateFormat.is24HourFormat(activity) ? "HH:mm:ss" : "hh:mm:ss a";
        // The date uses the default locale's short style. The time is 24-hour or 12-hour with an
        // AM/PM marker, following the device setting.
        String title = String.format("%s %s %s",
                dateFormat.format(System.currentTimeMillis()),
                android.text.format.DateFormat.format(format24, System.currentTimeMillis()),
                activity.sessionName);

        activity.recordingClient.saveRecording(fileid, title, activity.recordingDuration, new RecordingFinishedCallback(activity, fileid));
        // The duration is reset only after it has been passed to saveRecording.
        activity.recordingDuration = 0;
    }

    @Override
    public void onError(CommandResponse response) {
        activity.showProgress(false);
    }

}
