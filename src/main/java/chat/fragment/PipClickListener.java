/*
 * Handles a click on one row's PIP radio button in FocusSetupFragment, mirroring the main-button
 * handler. One row at most is PIP, it cannot also be main, and clicking it again clears pipIndex
 * to -1.
 */
package chat.fragment;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class PipClickListener implements View.OnClickListener {
    public final FocusSetupFragment adapter;
    public final int position;
    public final RadioButton button;

    public PipClickListener(FocusSetupFragment adapter, int pos, RadioButton button) {
        this.adapter = adapter;
        position = pos;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Every PIP button is cleared first, leaving at most one checked.
        for (RadioButton rb : adapter.pipButtons)
            rb.setChecked(false);
        // Selecting a new row also checks its participant checkbox; re-clicking the current PIP
        // row deselects it.
        if (position != adapter.pipIndex){
            button.setChecked(true);
            adapter.checkBoxes.get(position).setChecked(true);
            adapter.pipIndex = position;
        } else {
            adapter.pipIndex = -1;
        }
        // For example, with mainIndex 1, choosing PIP on row 1 sets pipIndex to 1, unchecks row
        // 1's main button and sets mainIndex to -1.
        if (adapter.mainIndex == position) {
            adapter.mainButtons.get(position).setChecked(false);
            adapter.mainIndex = -1;
        }
        Log.d("WFLOG","Pip: " + adapter.users.get(position).channelKey + ", idx:" + position + ", size:" + adapter.users.size());
    }

}
