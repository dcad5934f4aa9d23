/*
 * Calls createSession again with the stored session JSON and leaves the controller's pollId as it
 * is.
 */
package app.quiz;

class CreateSessionRetryAgain implements Runnable {
    private final SessionCallback callback;

    CreateSessionRetryAgain(SessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.controller.createSession(callback.sessionJson);
    }
}
