/*
 * Runnable that shows the result screen for the controller's pending result question. It consumes
 * resultQuestionId, switches the controller to IN_QUESTION_RESULT and opens a QuizQuestionFragment
 * under the poll_view tag.
 */
package app.quiz;

import app.media.AppLog;

// mostra a tela de resultado da pergunta
public class ShowResultRunnable implements Runnable {
    public final PollController poll;
    public ShowResultRunnable(PollController poll) {
        this.poll = poll;
    }

    @Override
    public void run() {
        // mostrar resultado se tiver algum para mostrar
        int questionId = poll.resultQuestionId;
        if (questionId > 0) {
            PollQuestion question = poll.getQuestion(questionId);
            // The id is cleared even when the lookup fails, so each pending result is tried only
            // once.
            poll.resultQuestionId = 0;
            if (question != null) {
                AppLog.log("POLLLOG", "showResultScreenIfNeeded: SHOW RESULT SCREEN");
                poll.state = PollController.State.IN_QUESTION_RESULT;
                poll.host.showFragment(QuizQuestionFragment.newInstance(question.questionId), "poll_view", true);
                question.resultShown = true;
            }
        }
    }
}
