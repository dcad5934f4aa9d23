/*
 * Clears quizId so that createSession skips its duplicate check, then resends the stored session
 * message.
 */
package app.quiz;

public class CreateSessionRetry implements Runnable {

    public final CreateSessionCallback createCallback;

    public CreateSessionRetry(final CreateSessionCallback createCallback) {
        this.createCallback = createCallback;
    }

    @Override
    public void run() {
        this.createCallback.controller.quizId = 0;
        this.createCallback.controller.createSession(
                this.createCallback.sessionJson
        );
    }
}
