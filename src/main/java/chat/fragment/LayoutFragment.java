/*
 * Shows one layout resource chosen at creation: newInstance stores the resource id in the
 * arguments under "layout", onCreate reads it back into layoutId, and onCreateView inflates it
 * without attaching it to the container.
 */
package chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {

    public int layoutId;

    public static LayoutFragment newInstance(int layoutId) {

        LayoutFragment fragment = new LayoutFragment();

        Bundle args = new Bundle();
        args.putInt("layout", layoutId);
        fragment.setArguments(args);

        return fragment;
    }

    public LayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Reading the id from the arguments rather than a constructor parameter lets it survive
        // the system re-creating the fragment through the empty constructor.
        layoutId = args.getInt("layout", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(layoutId, container, false);

        return v;
    }
}
