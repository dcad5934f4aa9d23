/*
 * Builds a room's info from its JSON: the name, a topic that defaults to the name, the open flag,
 * and the set of operator nicknames. It sets operator when any listed nickname matches the current
 * user's nickname, ignoring case.
 */
package app.channel.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.AppContext;

public class ChannelInfo extends BaseChat implements Serializable {

    public String topic;

    public boolean operator = false;
    /** Sending is open in the room (the room screen's setOpen); rooms are open unless they say otherwise. */
    public boolean open = true;

    public Set<String> operators = new HashSet<String>();

    public ChannelInfo(JSONObject jsonChannel) {

        name = jsonChannel.optString("name", "");
        topic = jsonChannel.optString("topic", name);
        open = jsonChannel.optBoolean("open", true);

        JSONArray opers = jsonChannel.optJSONArray("oper");

        if (opers != null) {

            for (int i = 0; i < opers.length(); i++) {

                // A null or missing entry becomes "", which still goes into the set.
                String oper = opers.optString(i, "");
                operators.add(oper);

                if (oper.equalsIgnoreCase(AppContext.instance.getNickname())) {

                    operator = true;
                }
            }
        }
    }

    @Override
    public String getDisplayName() {

        return name;
    }
}
