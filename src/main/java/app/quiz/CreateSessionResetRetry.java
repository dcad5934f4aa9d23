/*
 * Zeroes the controller's pollId so that createSession's same-poll check lets it through, then
 * re-registers the stored session JSON.
 */
package app.quiz;

class CreateSessionResetRetry implements Runnable {
    private final SessionCallback callback;

    CreateSessionResetRetry(SessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.controller.pollId = 0;
        callback.controller.createSession(callback.sessionJson);
    }
}
