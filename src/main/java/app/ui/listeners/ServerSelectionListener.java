/*
 * Fills the server settings fields when a server is picked in a spinner. The host and port come
 * from the settings for that position. The last picker option shows the user-defined URLs and
 * nicks, and every other option shows values derived from appNameId or from stored settings. All
 * fields are disabled first and re-enabled only for the last server list entry, and the chosen
 * server type is stored as pending on the activity.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class ServerSelectionListener implements AdapterView.OnItemSelectedListener {

    private final BaseActivity2 activity;

    private final EditText serverNameInput;
    private final EditText serverPortInput;
    private final EditText masUrlInput;
    private final EditText quizUrlInput;
    private final EditText staticUrlInput;
    private final EditText cssNickInput;
    private final EditText ppcsNickInput;

    /**
     * A raw list; only its size is used, to find the last, user-defined entry.
     */
    private final List serverList;

    public ServerSelectionListener(BaseActivity2 activity,
                                   EditText serverNameInput,
                                   EditText serverPortInput,
                                   EditText masUrlInput,
                                   EditText quizUrlInput,
                                   EditText staticUrlInput,
                                   EditText cssNickInput,
                                   EditText ppcsNickInput,
                                   List serverList) {

        this.activity = activity;
        this.serverNameInput = serverNameInput;
        this.serverPortInput = serverPortInput;
        this.masUrlInput = masUrlInput;
        this.quizUrlInput = quizUrlInput;
        this.staticUrlInput = staticUrlInput;
        this.cssNickInput = cssNickInput;
        this.ppcsNickInput = ppcsNickInput;
        this.serverList = serverList;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The spinner position indexes the settings directly, so the spinner order must match the
        // settings' server order.
        serverNameInput.setText(activity.controller.settings.getSipHost(position));

        // Locale.ENGLISH gives ASCII digits whatever the device locale; for example, port 5060 is
        // always shown as "5060".
        String port = String.format(Locale.ENGLISH, "%d",
                activity.controller.settings.getSipPort(position));

        serverPortInput.setText(port);

        // The last picker option holds the user-defined server values
        masUrlInput.setText(position == activity.controller.settings.pickerOptions.size() - 1
                ? activity.controller.settings.masUrl
                : String.format("https://%s-api.streaming.example", activity.controller.settings.appNameId));

        // Like the MAS URL, the quiz URL for preset servers is built from appNameId in the same
        // format.
        quizUrlInput.setText(position == activity.controller.settings.pickerOptions.size() - 1
                ? activity.controller.settings.quizUrl
                : String.format("https://%s-api.streaming.example", activity.controller.settings.appNameId));

        String staticUrl;
        // For preset servers, a non-null, non-empty stored base URL wins; otherwise the static URL
        // is built from appNameId.
        if (position == activity.controller.settings.pickerOptions.size() - 1) {
            staticUrl = activity.controller.settings.staticUrl;
        } else {
            String customUrl = ChatDatabase.instance.getStringSetting("content_production_base_url_key");
            staticUrl = customUrl != null && !customUrl.isEmpty()
                    ? customUrl
                    : String.format("https://%s-static.streaming.example", activity.controller.settings.appNameId);
        }
        staticUrlInput.setText(staticUrl);

        String cssNick;
        if (position == activity.controller.settings.pickerOptions.size() - 1) {
            cssNick = activity.controller.settings.cssNick;
        } else {
            // Only null falls back to "css"; a stored empty string is shown as is. This differs
            // from the static URL check above.
            cssNick = ChatDatabase.instance.getStringSetting("css_nick_key");
            if (cssNick == null) {
                cssNick = "css";
            }
        }
        cssNickInput.setText(cssNick);

        String ppcsNick;
        if (position == activity.controller.settings.pickerOptions.size() - 1) {
            ppcsNick = activity.controller.settings.ppcsNick;
        } else {
            // Same rule as the css nick: only a null stored value falls back to "ppcs".
            ppcsNick = ChatDatabase.instance.getStringSetting("ppcs_nick_key");
            if (ppcsNick == null) {
                ppcsNick = "ppcs";
            }
        }
        ppcsNickInput.setText(ppcsNick);

        // Every field is locked first, so switching away from the user-defined entry never leaves
        // a field editable.
        masUrlInput.setEnabled(false);
        quizUrlInput.setEnabled(false);
        serverNameInput.setEnabled(false);
        serverPortInput.setEnabled(false);
        staticUrlInput.setEnabled(false);
        cssNickInput.setEnabled(false);
        ppcsNickInput.setEnabled(false);

        // Any long-click handler on the MAS URL field is removed on every selection, and nothing
        // here sets it again.
        masUrlInput.setOnLongClickListener(null);


        // Position 0 is tested first. For example, with 4 entries, 0 is AUTOMATIC, 3 is
        // USER_DEFINED and unlocks the fields, and 1 or 2 is SPONSORED.
        if (position == 0) {
            activity.pending = AppContext.ServerType.AUTOMATIC;

        } else if (position == serverList.size() - 1) {
            activity.pending = AppContext.ServerType.USER_DEFINED;

            serverNameInput.setEnabled(true);
            serverPortInput.setEnabled(true);
            masUrlInput.setEnabled(true);
            quizUrlInput.setEnabled(true);
            staticUrlInput.setEnabled(true);
            cssNickInput.setEnabled(true);
            ppcsNickInput.setEnabled(true);
        } else {
            activity.pending = AppContext.ServerType.SPONSORED;
        }
    }

    /**
     * With nothing selected, the fields and the pending type stay as they were.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
