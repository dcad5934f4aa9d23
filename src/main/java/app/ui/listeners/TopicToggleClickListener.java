/*
 * Toggles the current channel's SNS topic subscription when tapped. The channel key is built from
 * the app context's channel id. If already subscribed, it asks for confirmation and the yes button
 * hands off to UnsubscribeTopicClickListener. Otherwise it subscribes directly through
 * SubscribeTopicCallback. The icon and the saved topics change only after those classes confirm
 * the server's reply.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.chat.AppContext;
import tv.ip.school.box.R;

public class TopicToggleClickListener implements View.OnClickListener {

    public final BaseActivity activity;

    public TopicToggleClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppContext appContext = activity.appContext;
        String topicName = appContext.channelId;
        String channelKey = appContext.settings.buildChannelKey(topicName);
        if (activity.appContext.settings.isSubscribed(channelKey)) {
            // The activity holds a single alertDialog field, which the next statement overwrites.
            activity.dismissAlert();
            activity.alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.unsubscribe_channel_topic_dialog_message)
                    .setPositiveButton(
                            R.string.yes_unsubscribe,
                            new UnsubscribeTopicClickListener(this, channelKey, topicName)
                    )
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The dialog is stored either way, but it is not shown if the activity is finishing.
            if (!activity.isFinishing()) {
                activity.alertDialog.show();
            }
        }
        else {
            activity.appContext.servicesController.subscribeSnsTopic(
                    channelKey,
                    new SubscribeTopicCallback(this, channelKey)
            );
        }
    }
}
