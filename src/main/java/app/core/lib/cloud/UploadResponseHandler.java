/*
 * Finishes a media-library upload once the transfer itself has ended. onUploaded registers the
 * file with a FILES CREATE command, and onFailed wraps the failure text in a CommandResponse. Both
 * paths end in a RemovingCallback built from the same client, item and listener, so success and
 * failure drop the item and notify the listener in the same way.
 */
package app.core.lib.cloud;

import app.channel.model.MediaUploadItem;
import cloud.dortavo.ApiClient;
import cloud.dortavo.Command;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.CommandType;
import cloud.dortavo.RemovingCallback;
import cloud.dortavo.ResponseListener;
import cloud.dortavo.ServiceType;

/**
 * Ends an upload to the media library: the uploaded file is handed to the FILES service (CREATE
 * with its id, name and duration); the listener then gets the file id, and the item leaves the
 * client's list of pending uploads either way.
 */
public class UploadResponseHandler {
    public final ApiClient controller;
    public final MediaUploadItem item;
    public final ResponseListener callback;

    public UploadResponseHandler(ApiClient controller, MediaUploadItem item, ResponseListener callback) {
        this.controller = controller;
        this.item = item;
        this.callback = callback;
    }

    public void onUploaded(final String fileId) {
        final RemovingCallback done = new RemovingCallback(controller, item, callback);
        // parse ignores the reply text and returns the captured fileId, so the listener receives
        // the id that was sent, not anything the server returns.
        Command command = controller.command(ServiceType.FILES, CommandType.CREATE, new ApiClient.Reply(done) {
            @Override
            public Object parse(String message) {
                return fileId;
            }
        });
        command.putParam("id", fileId);
        // When the item has no name, the file id is used, so the command never carries a null
        // name.
        command.putParam("name", item.name != null ? item.name : fileId);
        command.putParam("duration", item.duration);
        controller.send(command);
    }

    public void onFailed(String message) {
        CommandResponse response = new CommandResponse();
        response.message = message;
        new RemovingCallback(controller, item, callback).onError(response);
    }
}
