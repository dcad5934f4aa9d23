/*
 * Handles a click on one row's main radio button in FocusSetupFragment. Only one row can be main,
 * a row cannot be both main and PIP, and clicking the current main row clears the selection. The
 * index is stored in the fragment's mainIndex, with -1 meaning none.
 */
package chat.fragment;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class MainClickListener implements View.OnClickListener {
    public final FocusSetupFragment adapter;
    public final int position;
    public final RadioButton button;

    public MainClickListener(FocusSetupFragment adapter, int pos, RadioButton button) {
        this.adapter = adapter;
        position = pos;
        this.button = button;
    }
    @Override
    public void onClick(View v) {
        boolean b = ((RadioButton)v).isChecked();
        // Every main button is cleared first, so at most the clicked one ends up checked.
        for (RadioButton rb : adapter.mainButtons)
            rb.setChecked(false);
        // A different row becomes main and its participant checkbox is checked as well; clicking
        // the row that is already main leaves all buttons cleared and sets mainIndex to -1.
        if (position != adapter.mainIndex){
            button.setChecked(true);
            adapter.checkBoxes.get(position).setChecked(true);
            adapter.mainIndex = position;
        } else {
            adapter.mainIndex = -1;
        }
        // A row cannot hold both roles. For example, with pipIndex 2, choosing main on row 2 sets
        // mainIndex to 2, unchecks row 2's PIP button and sets pipIndex to -1.
        if (adapter.pipIndex == position) {
            adapter.pipButtons.get(position).setChecked(false);
            adapter.pipIndex = -1;
        }
        Log.d("WFLOG","Main: " + adapter.users.get(position).channelKey + ", idx:" + position + ", size:" + adapter.users.size());
    }
}
