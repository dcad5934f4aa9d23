/*
 * Category entry that sorts by priority with a name tie-break and shows a localized name looked up
 * by its key.
 */
package app.chat.attachment;

import android.content.Context;

public class ChatCategory implements Comparable {

    public String name;
    public int priority;
    public String key;
    public String description;
    public boolean checked;
    public boolean selected;
    public boolean visible;
    public boolean expanded = false;

    @Override
    public int compareTo(Object object) {
        // Higher priority sorts first and equal priorities fall back to name order, so priority 5
        // precedes 3, and at equal priority "a" precedes "b".
        ChatCategory other = (ChatCategory) object;
        if (this.priority > other.priority) {
            return -1;
        }
        if (this.priority < other.priority) {
            return 1;
        }
        return this.name.compareTo(other.name);
    }

    public String getDisplayName(Context context) {
        try {
            // Looks up a string resource named cat_name_ plus the key, such as cat_name_news; a
            // missing resource or any exception falls back to name.
            int stringResId = context.getResources().getIdentifier("cat_name_".concat(this.key), "string", context.getPackageName());
            if (stringResId == 0) {
                return name;
            } else {
                return context.getString(stringResId);
            }
        } catch (Exception e) {
            return name;
        }
    }

    public ChatCategory() {
    }

    public ChatCategory(final String id, final String name) {
        // A null name becomes empty so that compareTo can compare names.
        this.name = (name == null) ? "" : name;
        key = id;
        expanded = false;
    }

}
