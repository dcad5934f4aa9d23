package chat.fragment;

import android.util.Log;
import android.widget.CompoundButton;

/**
 * Keeps a participant's flagged state (what saving sends) in step with its checkbox; unchecking
 * also clears that row's main and PIP roles.
 */
public class ParticipantCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final FocusSetupFragment adapter;
    public final int position;

    public ParticipantCheckListener(FocusSetupFragment adapter, int pos) {
        this.adapter = adapter;
        position = pos;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.users.get(position).flagged = isChecked;
        if (!isChecked){
            adapter.mainButtons.get(position).setChecked(false);
            adapter.pipButtons.get(position).setChecked(false);
            // -1 means no participant holds that role.
            if (adapter.mainIndex == position)
                adapter.mainIndex = -1;
            if (adapter.pipIndex == position)
                adapter.pipIndex = -1;
        }
        Log.d("WFLOG",adapter.users.get(position).channelKey + ", idx:" + position + ", size:" + adapter.users.size());
    }
}
