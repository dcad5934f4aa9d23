/*
 * Binds a list of ChatCategory models to category buttons in a RecyclerView. Binding sets each
 * button's width from the model's checked and priority fields, colors the current category with
 * the accent color, and loads an on or off icon whose drawable name is built from the description.
 * A click on the key "more" sends a local broadcast naming the filter activity. Any other key is
 * stored as the current category in AppContext, and every row is rebound so the highlight moves.
 */
package app.channel.category;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.chat.attachment.ChatCategory;
import app.chat.AppContext;
import tv.ip.school.box.R;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied. getItemCount and onBindViewHolder read it live, so a caller
     * that changes the list must call a notify method.
     */
    public List<ChatCategory> categories;
    public Context context;


    public CategoryAdapter(Context context, List<ChatCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.channel_category_recycler_item, parent, false);

        return new CategoryViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return categories.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int pos) {

        final CategoryViewHolder holder = (CategoryViewHolder) _holder;
        final ChatCategory category = categories.get(pos);

        // only checked categories with a priority keep their width
        if (category.checked && category.priority != 0) {

            // Width must be set back to WRAP_CONTENT explicitly, because a recycled holder may
            // still carry the zero width from an earlier collapse.
            holder.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.buttonView.setLayoutParams(holder.layoutParams);
        } else {

            holder.collapse();
        }

        holder.nameView.setText(category.getDisplayName(context));

        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison ignores case, so a key of "More" also opens the filter instead of
                // selecting a category.
                if (category.key.equalsIgnoreCase("more")) {
                    Intent i = new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY");

                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                } else {

                    // Both AppContext calls run before the refresh, so the rebinding reads the new
                    // currentCategory.
                    AppContext.instance.setCategory(category.key);
                    AppContext.instance.updateCategory("", category.key);
                    // Rebinds every row, not just this one, because the previously selected row
                    // must also lose its highlight.
                    CategoryAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // the selected category uses the accent color and the "_on" icon variant
        if (category.key.equalsIgnoreCase(AppContext.instance.currentCategory)) {
            holder.nameView.setTextColor(AppContext.resolveColor(context, R.color.accentColor));

            if (category.description != null) {
                try {
                    // getIdentifier returns 0 when no drawable has that name. For example, a
                    // description of "music" looks up ic_music_on, and if it is absent getDrawable
                    // with id 0 throws Resources.NotFoundException, which the catch handles.
                    int res = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.description + "_on", null, null);

                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, res));
                } catch (Resources.NotFoundException nfe) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));
                    // Clearing checked on the model keeps later binds of this category collapsed
                    // too, not only this one.
                    category.checked = false;
                    holder.collapse();
                }
            }
        } else {
            holder.nameView.setTextColor(AppContext.resolveColor(context, R.color.grey));

            if (category.description != null) {
                try {
                    int res = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.description + "_off", null, null);
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, res));
                } catch (Resources.NotFoundException nfe) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));
                    category.checked = false;
                    holder.collapse();
                }
            }
        }

    }

}
