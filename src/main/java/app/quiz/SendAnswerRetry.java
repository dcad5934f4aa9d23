/*
 * Resends a failed answer by calling sendAnswer again with the question, option and callback
 * stored in the SendAnswerCallback.
 */
package app.quiz;

public class SendAnswerRetry implements Runnable {

    public final SendAnswerCallback answerCallback;

    public SendAnswerRetry(final SendAnswerCallback answerCallback) {
        this.answerCallback = answerCallback;
    }

    @Override
    public void run() {
        this.answerCallback.controller.sendAnswer(
                this.answerCallback.questionId,
                this.answerCallback.answerId,
                this.answerCallback.callback
        );
    }
}
