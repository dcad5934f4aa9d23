/*
 * Applies the server settings typed into a dialog when its button is pressed. It reads the host,
 * port and service URLs from the fields, with spaces removed. It then writes them to the live
 * connection address, the in-memory AppSettings and the ChatDatabase. Quiz and poll services are
 * shut down and cleared. The connection is restarted if the heart engine exists. The nickname
 * fields and the quiz URL are stored last.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.channel.model.ServerAddress;
import app.database.ChatDatabase;
import app.quiz.PollServicesController;
import app.quiz.QuizServicesController;

public class ServerSettingsClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity2 owner;
    public final EditText serverField;
    public final EditText portField;
    public final EditText masField;
    public final EditText quizField;
    public final EditText contentField;
    public final EditText nameField;
    public final EditText extraField;

    public ServerSettingsClickListener(BaseActivity2 owner, EditText serverField, EditText portField, EditText masField, EditText quizField, EditText contentField, EditText nameField, EditText extraField) {
        this.owner = owner;
        this.serverField = serverField;
        this.portField = portField;
        this.masField = masField;
        this.quizField = quizField;
        this.contentField = contentField;
        this.nameField = nameField;
        this.extraField = extraField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All spaces are removed, not only leading and trailing ones, so "my host" becomes
        // "myhost".
        String host = serverField.getText().toString().replace(" ", "");
        // An empty or non-numeric port is treated as 0, so it falls back to the default port below.
        int port;
        try {
            // Spaces are stripped before parsing, so "80 80" becomes 8080, while "abc" falls into
            // the catch block below.
            port = Integer.parseInt(portField.getText().toString().replace(" ", ""));
        } catch (NumberFormatException e) {
            port = 0;
        }
        String masUrl = masField.getText().toString().replace(" ", "");
        String quizUrl = quizField.getText().toString().replace(" ", "");
        String contentUrl = contentField.getText().toString().replace(" ", "");

        AppContext controller = this.owner.controller;
        // The server type is the one the owner activity has pending. Only its ordinal is saved
        // below.
        AppContext.ServerType serverType = this.owner.pending;
        // A port of 0 falls back to the default server port
        if (port == 0) {
            port = AppSettings.defaultPort;
        }
        // The connection's existing address object is changed in place rather than replaced, so
        // anything holding that object sees the new values.
        ServerAddress address = controller.connection.address;
        address.host = host;
        address.port = port;
        address.masServer = masUrl;
        address.contentServer = contentUrl;
        AppSettings settings = controller.settings;
        settings.serverHost = host;
        settings.serverPort = port;
        settings.masUrl = masUrl;
        settings.staticUrl = contentUrl;
        // The same values are also written to the database, so they are still there when the app
        // starts again.
        ChatDatabase.instance.setStringSetting("sip_server", host);
        ChatDatabase.instance.setIntSetting("irm_server_port_key", port);
        ChatDatabase.instance.setStringSetting("mas_server", masUrl);
        ChatDatabase.instance.setStringSetting("content_server_key", contentUrl);
        ChatDatabase.instance.setLongSetting("server_type_key", (long) serverType.ordinal());
        ApiClient apiClient = controller.servicesController;
        if (apiClient != null) {
            // The services client is pointed at the new MAS URL when it exists. When it is null,
            // nothing is changed here.
            apiClient.baseUrl = masUrl;
        }
        QuizServicesController quizServices = controller.quizServices;
        if (quizServices != null) {
            quizServices.cancel();
            // The quiz and poll services are cancelled or finished and then cleared. This stops
            // them from keeping the old server.
            controller.quizServices = null;
        }
        PollServicesController pollServices = controller.pollServices;
        if (pollServices != null) {
            pollServices.finish();
            controller.pollServices = null;
        }
        if (controller.heartEngine != null) {
            // The restart only happens when the heart engine exists, so if no connection is
            // running, the new address is simply stored for later.
            controller.restartConnection();
        }
        // The two nickname fields are stored as typed, without removing spaces. They are kept only
        // in memory, not in the database.
        owner.controller.settings.cssNick = nameField.getText().toString();
        owner.controller.settings.ppcsNick = extraField.getText().toString();
        owner.controller.settings.quizUrl = quizUrl;
        // The quiz URL is written to settings and the database but not to the connection address,
        // and this happens after any restart.
        ChatDatabase.instance.setStringSetting("quiz_server", quizUrl);
    }
}
