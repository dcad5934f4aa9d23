package app.quiz;

import android.content.Context;

import f.n.b.Fragment;

/**
 * Base for quiz screens; the context must be a QuizView, which supplies the controller.
 */
public class QuizHostFragment extends Fragment {

    public QuizController.QuizView listener;
    public QuizController controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host throws, so listener and controller are set for subclasses after onAttach.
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
    public void U0() {
        super.U0();
        listener = null;
        controller = null;
    }
}
