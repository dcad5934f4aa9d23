/*
 * Base fragment for the quiz screens. On attach it takes the hosting context as the quiz view and
 * fetches its QuizController, throwing a RuntimeException if the context is not one. Detach drops
 * both references.
 */
package app.quiz;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class QuizHostFragment extends Fragment {

    public QuizController.QuizView listener;
    public QuizController controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof QuizController.QuizView) {
            listener = (QuizController.QuizView) context;
            controller = listener.getController();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    // solta o listener e o controller
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        controller = null;
    }
}
