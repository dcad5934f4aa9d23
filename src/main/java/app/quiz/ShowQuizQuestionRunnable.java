/*
 * Runs later against the controller's pending question id and deferral time, consuming both. It
 * looks the question up and opens its QuestionFragment under the "quiz_view" tag only if little
 * enough time has passed.
 */
package app.quiz;

import app.media.AppLog;

/**
 * Shows a question screen that was deferred, but only while enough of its time limit remains.
 */
public class ShowQuizQuestionRunnable implements Runnable {

    public final QuizController controller;

    public ShowQuizQuestionRunnable(final QuizController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.pendingQuestionId > 0) {
            QuizQuestion question = controller.getQuestion(controller.pendingQuestionId);
            // Cleared before the lookup, so a pending id is handled at most once, even when no
            // question matches it.
            controller.pendingQuestionId = 0;
            if (question != null) {
                long nowMs = System.currentTimeMillis();
                // Time since the question was deferred. If pendingQuestionTime was never set (0),
                // this equals the current time and the screen is skipped.
                long deltaT = nowMs - controller.pendingQuestionTime;
                // Reset too, so the next deferral has to set a fresh time.
                controller.pendingQuestionTime = 0;
                AppLog.logDebug("QUIZLOG", "showQuestionScreenIfNeeded: deltaT: " + deltaT);
                AppLog.logDebug("QUIZLOG", "showQuestionScreenIfNeeded: question.getDuration() / 3: " + question.timeLimit / 3);
                // The screen opens only within the first third of the limit. For example, with the
                // 9000 ms minimum it must open within 3000 ms.
                if (deltaT < (question.timeLimit / 3)) {
                    AppLog.logDebug("QUIZLOG", "showQuestionScreenIfNeeded: SHOW QUESTION SCREEN");
                    // The state switches before the fragment is shown. questionShown is set only
                    // on this path, so a question skipped for lateness stays marked unshown.
                    controller.state = QuizController.QuizState.IN_QUESTION;
                    controller.listener.showFragment(QuestionFragment.newInstance(question.questionId),
                            "quiz_view", true);
                    question.questionShown = true;
                }
            }
        }
    }
}
