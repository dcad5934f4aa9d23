/*
 * Receives a Command's outcome: the raw reply text, an error result, or a timeout from
 * RefreshPendingTask.
 */
package cloud.dortavo;

public abstract class CommandHandler <T>{


	public abstract void onResponse(Command request, String message);

	public abstract void onError(Command request, CommandResponse result);

	public abstract void onTimeout();
}
