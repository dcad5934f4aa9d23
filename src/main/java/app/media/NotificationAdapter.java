/*
 * Binds each MediaSource to a row inflated from rowLayout, reusing recycled rows. The drag
 * position is read from the list view on every bind, so the highlight follows a drag as rows are
 * redrawn.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.ip.my.util.DynamicListView;
import tv.ip.school.box.R;

/**
 * Rows of a playlist in a DynamicListView: the shown name (or the title) and, under it, the url.
 * The row being dragged is marked as activated.
 */
public class NotificationAdapter extends ArrayAdapter<MediaSource> {
    public final int rowLayout;
    public final DynamicListView listView;

    public NotificationAdapter(Context context, int rowLayout, ArrayList<MediaSource> items, DynamicListView listView) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        MediaSource item = getItem(position);
        TextView text = row.findViewById(R.id.listText);
        TextView subText = row.findViewById(R.id.listSubText);
        text.setText(item.displayName != null && !item.displayName.isEmpty() ? item.displayName : item.title);
        // The url is always set, empty when null, so a recycled row never keeps the previous
        // item's url.
        subText.setText(item.url != null ? item.url : "");
        // Set on every bind, true or false, because a recycled row would otherwise keep the
        // highlight of the row it showed before.
        row.setActivated(position == listView.dragPosition);
        return row;
    }
}
