/*
 * Hosts the classes list as a child fragment inside a fixed container layout. onCreate builds a
 * new list instance with argument 3, and onCreateView adds it through the child fragment manager
 * unless it is already added.
 */
package chat.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.AppContext;
import tv.ip.school.box.R;

public class RoomFragment extends ListenerFragment {

    public ClassesListFragment channelFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppContext.debugEnabled) Log.d("RoomFragment", "onCreate");
        // A fresh child instance is made on each onCreate and is kept in channelFragment for
        // onCreateView to attach.
        channelFragment = ClassesListFragment.newInstance(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppContext.debugEnabled) Log.d("RoomFragment", "onCreateView");

        View fragmentView = inflater.inflate(R.layout.fragment_room_att_channel, container, false);
        // Adds the child through this fragment's child manager, once per instance; a recreated
        // view gets the child's view restored into it.
        androidx.fragment.app.FragmentManager mgr = getChildFragmentManager();
        if (!channelFragment.isAdded()) {
            androidx.fragment.app.FragmentTransaction trx = mgr.beginTransaction();
            trx.add(R.id.fragment_container, channelFragment);
            // Allowing state loss keeps this from throwing if the parent's state was already
            // saved, though the add may then be dropped on restore.
            trx.commitAllowingStateLoss();
        }

        return fragmentView;
    }

}
