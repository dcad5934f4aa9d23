/*
 * Base fragment for the poll screens. On attach it takes the hosting context as the poll host and
 * reads its PollController once. It throws a RuntimeException if the context is not a host, and
 * detach clears both references.
 */
package app.quiz;

import android.content.Context;

import androidx.fragment.app.Fragment;

public class PollHostFragment extends Fragment {

    public PollController poll;
    public PollController.PollHost listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PollController.PollHost) {
            listener = (PollController.PollHost) context;
            poll = listener.getController();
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
        poll = null;
    }
}
