/*
 * Handles the group title submit button. An empty title shows a toast and stops there. Otherwise
 * each nick in the activity's selectedUsers list is wrapped as a JSON object, and the array of
 * them is handed to the activity to create the group.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.school.box.R;

public class GroupTitleSubmitListener implements View.OnClickListener {

    private final MyGroupProfileActivity.MemberListAdapter owner;
    private final MyGroupProfileActivity.ViewHolder holder;

    public GroupTitleSubmitListener(MyGroupProfileActivity.MemberListAdapter adapter,
                                    MyGroupProfileActivity.ViewHolder holder) {
        owner = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        String title = holder.nameEdit.getText().toString();

        // Only an empty string is rejected; a title of spaces alone still passes this check.
        if (title.isEmpty()) {
            Toast.makeText(owner.activity, R.string.fill_title, Toast.LENGTH_SHORT).show();
        } else {
            MyGroupProfileActivity activity = owner.activity;
            List selectedUsers = activity.selectedUsers;

            // Each selected nick becomes a {"nick": ...} entry
            JSONArray users = new JSONArray();
            // The raw list is cast to List<String>, so any element that is not a String fails with
            // ClassCastException during iteration. Example: nicks "a1" and "b2" give
            // [{"nick":"a1"},{"nick":"b2"}]. An empty selection gives an empty array, which is
            // still passed on.
            for (String nick : (List<String>) selectedUsers) {
                try {
                    JSONObject user = new JSONObject();
                    user.put("nick", nick);
                    users.put(user);
                } catch (JSONException e) {
                    // A failed put skips only that nick; the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
            activity.createGroup(users);
        }
    }
}
