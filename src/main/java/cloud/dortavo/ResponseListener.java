/*
 * Generic completion callback: a typed result on success, a CommandResponse on failure.
 */
package cloud.dortavo;

public interface ResponseListener<T> {

	void onSuccess(T result);
	void onError(CommandResponse result);
	
}
