/*
 * Wraps a ResponseListener for removing one file. On success or failure alike, the MediaUploadItem
 * is first taken out of controller.items, and then the result goes to the wrapped listener. On
 * success the result must be a String file id.
 */
package cloud.dortavo;

import app.channel.model.MediaUploadItem;

public class RemovingCallback implements ResponseListener {

	public final ApiClient controller;
	public final MediaUploadItem request;
	public final ResponseListener callback;

	public RemovingCallback(ApiClient controller, MediaUploadItem request, ResponseListener callback) {
		this.controller = controller;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object result) {
		final String fileId = (String) result;
		controller.items.remove(request);
		callback.onSuccess(fileId);
	}
	
	@Override
	public void onError(CommandResponse error) {
		controller.items.remove(request);
		callback.onError(error);
	}

}
