/*
 * Handles drag-to-reorder in onTouchEvent. A press inside the 56 dp handle strip records
 * dragPosition. Each move to another row moves that entry in mediaList to the row under the finger
 * and refreshes the adapter. Lifting or cancelling clears the drag and reports the final position.
 * Touches outside a drag fall through to ListView, so normal scrolling and clicks still work.
 */
package tv.ip.my.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.media.MediaSource;

/**
 * A list whose rows can be dragged to a new place: a touch on the row's handle (its left edge, where
 * the icon is) picks the row up, moving swaps it through the list, lifting drops it. The listener
 * hears the pick-up position and the drop position; the media list is already reordered then.
 */
public class DynamicListView extends ListView {

    public interface DragListener {
        void onItemDragged(int position);

        void onItemMoved(int position);
    }

    public interface ItemListener {
        void onItemSelected(int position);

        void onItemRemoved(int position);
    }

    /**
     * The adapter is expected to show this same list, since the reordering below changes it in
     * place.
     */
    public ArrayList<MediaSource> mediaList = new ArrayList<>();
    public DragListener dragListener;
    public ItemListener itemListener;
    /**
     * INVALID_POSITION here means no drag is in progress.
     */
    public int dragPosition = INVALID_POSITION;
    /**
     * 56 dp converted to pixels once; touches left of it count as the handle.
     */
    public final float handleWidth;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
    }

    public ArrayList<MediaSource> getMediaList() {
        return mediaList;
    }

    public void setMediaList(ArrayList<MediaSource> mediaList) {
        this.mediaList = mediaList;
    }

    public void setListener(DragListener listener) {
        dragListener = listener;
    }

    public void setListener(ItemListener listener) {
        itemListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The row under the finger, or INVALID_POSITION between rows or past the end.
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The touch is consumed only when it starts a drag; otherwise it falls through to
                // ListView.
                if (position != INVALID_POSITION && event.getX() < handleWidth) {
                    dragPosition = position;
                    if (dragListener != null) dragListener.onItemDragged(position);
                    if (itemListener != null) itemListener.onItemSelected(position);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    // Example with six entries: moving from row 2 to row 4 removes index 2 and
                    // inserts it at index 4. Rows at or past mediaList.size(), such as a footer,
                    // are skipped.
                    if (position != INVALID_POSITION && position != dragPosition && position < mediaList.size()) {
                        mediaList.add(position, mediaList.remove(dragPosition));
                        dragPosition = position;
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                    // Moves are consumed for the whole drag, even over a gap, so the list does not
                    // scroll meanwhile.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    int dropped = dragPosition;
                    // Cleared before the callbacks, so a listener sees no drag in progress.
                    dragPosition = INVALID_POSITION;
                    if (dragListener != null) dragListener.onItemMoved(dropped);
                    // The item listener is called with the same drop position the drag listener
                    // got.
                    if (itemListener != null) itemListener.onItemRemoved(dropped);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
