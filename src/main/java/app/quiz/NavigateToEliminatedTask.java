/*
 * Runnable that QuestionFragment posts with a delay to replace the question screen with an
 * EliminatedFragment for the same question, passing its id under the "questionId" key that
 * EliminatedFragment.onCreate reads.
 */
package app.quiz;

import android.os.Bundle;

public class NavigateToEliminatedTask implements Runnable {

    public final QuestionFragment fragment;

    public NavigateToEliminatedTask(QuestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Any exception, such as a missing listener or question, is swallowed and no screen change
        // happens.
        try {
            QuizController.QuizView listener = fragment.listener;
            int questionId = fragment.question.questionId;
            EliminatedFragment eliminatedFragment = new EliminatedFragment();
            Bundle args = new Bundle();
            args.putInt("questionId", questionId);
            eliminatedFragment.setArguments(args);
            listener.showFragment(eliminatedFragment, "quiz_view", false);
        } catch (Exception e) {

        }
    }
}
