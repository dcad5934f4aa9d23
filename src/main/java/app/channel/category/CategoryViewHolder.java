/*
 * Caches a category row's name, icon and button views, plus one layout-params object whose width
 * the adapter switches between wrap-content and zero.
 */
package app.channel.category;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.ip.school.box.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameView;

    public final ImageView iconView;

    public final LinearLayout buttonView;

    /**
     * There is one instance per holder, changed in place and reapplied to buttonView whenever its
     * width changes.
     */
    public final LinearLayout.LayoutParams layoutParams;

    public CategoryViewHolder(View view) {
        super(view);
        nameView = (TextView) view.findViewById(R.id.category_name);
        iconView = (ImageView) view.findViewById(R.id.category_icon);
        buttonView = (LinearLayout) view.findViewById(R.id.category_button);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // hides the button by giving it zero width
    public void collapse() {
        layoutParams.width = 0;
        // Reapplying the params object is what makes the changed width take effect in layout.
        buttonView.setLayoutParams(layoutParams);
    }
}
