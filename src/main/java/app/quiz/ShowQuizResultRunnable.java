/*
 * Runs later against the controller's pending result id. A known question switches the state to
 * IN_QUESTION_RESULT, opens the same QuestionFragment under the "quiz_view" tag and is marked
 * closed.
 */
package app.quiz;

import app.media.AppLog;

/**
 * Shows a deferred result screen without a time check. The pending id is cleared even if the
 * question is unknown.
 */
public class ShowQuizResultRunnable implements Runnable {

    public final QuizController controller;

    public ShowQuizResultRunnable(final QuizController controller) {

        this.controller = controller;
    }

    @Override
    public void run() {
        // An id of 0 or less means no result is pending, and the run does nothing.
        if (controller.pendingResultQuestionId > 0) {
            QuizQuestion question = controller.getQuestion(
                    controller.pendingResultQuestionId
            );
            controller.pendingResultQuestionId = 0;
            if (question != null) {
                AppLog.logDebug("QUIZLOG", "showResultScreenIfNeeded: " +
                        "SHOW RESULT SCREEN");
                controller.state = QuizController.QuizState.IN_QUESTION_RESULT;
                controller.listener.showFragment(QuestionFragment.newInstance(
                        question.questionId), "quiz_view", true);
                question.isClosed = true;
            }
        }
    }
}
