/*
 * Resends one answer, using the question, option and caller callback stored in the given
 * AnswerCallback.
 */
package app.quiz;

class AnswerSendRetry implements Runnable {

    private final AnswerCallback answer;

    AnswerSendRetry(AnswerCallback answer) {
        this.answer = answer;
    }

    @Override
    public void run() {
        answer.controller.sendAnswer(answer.questionId, answer.optionId, answer.callback);
    }
}
