/*
 * Lets the user pick one chat category, either to set the controller's default category or, in
 * choose mode, to hand a category key back to the caller. onCreate copies the controller's
 * categories, filters and sorts them, and marks one as chosen through its expanded flag. The list
 * click handler moves that mark, and the adapter draws it as a visible icon and accent colour. The
 * first menu item shows only while the current choice differs from the starting one. Tapping it
 * either saves the category or returns it as the "CATEGORY" extra.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui.listeners.BaseActivity2;
import app.chat.AppContext;
import app.chat.attachment.ChatCategory;
import tv.ip.school.box.R;

/**
 * Shares the category list and the selection state between the click handler, the adapter and the
 * menu callbacks.
 */
public class MyChannelCategoryFilterActivity extends BaseActivity2 {

    public ListView listView;
    public CategoryAdapter categoryAdapter;

    public Toolbar toolbar;
    public Menu optionsMenu;

    /**
     * Working copy built in onCreate; the adapter reads it directly, so changes here show after
     * notifyDataSetChanged.
     */
    public List<ChatCategory> categories = new ArrayList<>();
    /**
     * Key of the currently marked category; confirm uses this value, and it may stay null if
     * nothing matched and nothing was clicked.
     */
    public String selectedCategory = null;
    /**
     * Key that was marked when the screen opened in choose mode, used to hide confirm when the
     * user clicks back onto it.
     */
    public String initialCategory = null;
    /**
     * Read from the boolean extra "ACTION_CHOSE": true returns the pick to the caller, false saves
     * it through the controller.
     */
    public boolean chooseMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_category_filter);
        String title = getString(R.string.all_categories);
        String categoryHint = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            chooseMode = bundle.getBoolean("ACTION_CHOSE", false);
            // Optional key of the category to pre-mark in choose mode; it is ignored otherwise.
            categoryHint = bundle.getString("CATEGORY", null);
            if (chooseMode) {
                title = getString(R.string.select_category);
            }
        }
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        categories.addAll(controller.getCategories());
        //REMOVE Selected, Visible and Others cat.
        Iterator<ChatCategory> catIterator = categories.iterator();
        while (catIterator.hasNext()) {
            ChatCategory cat = catIterator.next();
            // A category is dropped if any of the three tests holds; the "more" key is compared
            // without regard to case.
            if (cat.selected || cat.visible || cat.key.equalsIgnoreCase("more")) {
                catIterator.remove();
            }
        }
        // Ordering comes from ChatCategory's own compareTo, which also decides which entry the
        // choose-mode branch below removes.
        Collections.sort(categories);

        if (chooseMode) {
            if (categories.size() > 0) {
                // Drops whichever category sorts first, and only in choose mode; the size check
                // keeps an empty list from throwing.
                categories.remove(0);
            }
            for (int i = 0; i < categories.size(); i++) {
                ChatCategory cat = categories.get(i);
                // Every flag is reset first, so at most the hinted category ends up marked; with
                // no hint or no match, selectedCategory stays null.
                cat.expanded = false;

                if (categoryHint != null && categoryHint.equalsIgnoreCase(cat.key)) {
                    cat.expanded = true;
                    selectedCategory = cat.key;
                    initialCategory = selectedCategory;
                }
            }
        } else {
            // Outside choose mode the controller's default category is pre-marked; keys are
            // matched ignoring case, so "News" marks a category keyed "news".
            selectedCategory = controller.defaultCategory;

            for (ChatCategory cat : categories) {
                if (selectedCategory != null && selectedCategory.equalsIgnoreCase(cat.key)) {
                    cat.expanded = true;
                } else {
                    cat.expanded = false;
                }
            }
        }

        listView = findViewById(R.id.listView);
        categoryAdapter = new CategoryAdapter();
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Clearing all flags first keeps a single mark; after the clear, the toggle on the
                // next line always sets the clicked row to true.
                for (ChatCategory c : categories) {
                    c.expanded = false;
                }
                categoryAdapter.getItem(position).expanded = !categoryAdapter.getItem(position).expanded;
                selectedCategory = categoryAdapter.getItem(position).key;
                if (chooseMode) {
                    // In choose mode confirm is hidden when the click returns to the initial key
                    // (exact match), and shown for any other key.
                    if (initialCategory != null && initialCategory.equals(selectedCategory)) {
                        optionsMenu.getItem(0).setVisible(false);
                    } else {
                        optionsMenu.getItem(0).setVisible(true);
                    }
                } else {
                    // Outside choose mode the comparison is made against the saved default,
                    // ignoring case.
                    if (controller.defaultCategory != null && selectedCategory.equalsIgnoreCase(controller.defaultCategory)) {
                        optionsMenu.getItem(0).setVisible(false);
                    } else {
                        optionsMenu.getItem(0).setVisible(true);
                    }
                }
                // Redraws the rows so that both the old and the new mark are repainted.
                categoryAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channel_category_filter_menu, menu);
        optionsMenu = menu;
        // Confirm starts hidden and only the click handler reveals it, so nothing is confirmed
        // until the user picks a different category.
        optionsMenu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_confirm:
                // The same Intent is passed to setResult and then, in choose mode, gets the
                // "CATEGORY" extra; it is left without the extra when selectedCategory is null.
                Intent resultData = new Intent();
                this.setResult(RESULT_OK, resultData);
                if (chooseMode) {
                    if (selectedCategory != null) {
                        resultData.putExtra("CATEGORY", selectedCategory);
                    }
                } else {
                    // Outside choose mode nothing is returned in the Intent; the choice is saved
                    // through the controller, and the Intent carries no data.
                    controller.saveCategory(selectedCategory);
                }
                this.finish();
                break;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Caches a row's views in the row's tag so that recycled rows skip findViewById.
     */
    public static class CategoryViewHolder {
        public TextView nameView;
        public ImageView selectIcon;
    }

    /**
     * Adapter over the activity's categories list; it holds no data of its own.
     */
    public class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public ChatCategory getItem(int position) {
            if (position <= getCount()) {
                // Returns null when the list is empty; getView treats a null item by returning
                // convertView unchanged.
                return (getCount() != 0 ? categories.get(position) : null);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatCategory cat = getItem(position);
            if (cat == null) {
                return convertView;
            }
            CategoryViewHolder holder;
            // A fresh row is inflated and gets a holder only when no recycled view is passed in;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyChannelCategoryFilterActivity.this).inflate(R.layout.channel_category_filter_row, parent, false);
                holder = new CategoryViewHolder();
                holder.nameView = convertView.findViewById(R.id.txt_name);
                holder.selectIcon = convertView.findViewById(R.id.img_select);
                convertView.setTag(holder);

            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            holder.nameView.setText(cat.getDisplayName(MyChannelCategoryFilterActivity.this));
            // Both branches set the icon and the colour, so a recycled row never keeps the look of
            // its previous category.
            if (cat.expanded) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(AppContext.resolveColor(MyChannelCategoryFilterActivity.this, R.color.mainColor));
            } else {
                holder.selectIcon.setVisibility(View.INVISIBLE);
                holder.nameView.setTextColor(AppContext.resolveColor(MyChannelCategoryFilterActivity.this, R.color.textColor));
            }
            return convertView;
        }
    }
}
