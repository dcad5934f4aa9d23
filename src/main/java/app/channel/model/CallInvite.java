/*
 * Models a call invitation and turns it into the JSON payload sent for it, looking up the
 * recipient in the local database for group calls. Timestamps are kept in milliseconds here and
 * sent in seconds.
 */
package app.channel.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.request.JsonSource;
import app.database.ChatDatabase;

public class CallInvite implements JsonSource
{
    public String user;
    public String source;
    public String kind;
    public long   timestamp;
    public String password;
    public String targetId;
    public boolean isGroupCall;
    public String group;
    public int quality;
    public String channel;
    public String callId;
    public String server;
    public int callMode;
    /** Stored with the invite (my_invite): the text and topic it came with, and its status (3: handled). */
    public String message;
    public String topic;
    public int status;

    public CallInvite()
    {
        kind = "call";
    }

    public JSONObject toJson()
    {
        JSONObject jsonObject  = new JSONObject();

        try
        {
           jsonObject.put("source", source);


           if(isGroupCall)
           {
               jsonObject.put("group", group);
               GroupInfo groupInfo = ChatDatabase.instance.getGroup(group);
               // For a group call the recipient is the group's owner when the group is stored
               // locally, otherwise the current user.
               jsonObject.put("to",     groupInfo != null ? groupInfo.ownerId : AppContext.instance.getUserName());
           }
           else
               jsonObject.put("to", AppContext.instance.getUserName());

           // Converted to whole seconds, so 90500 ms is sent as 90.
           jsonObject.put("ts", timestamp / 1000);

           jsonObject.put("password", password);
           jsonObject.put("channel", channel);
           // Only callMode 3 sends audio_only as false; every other mode sends true.
           jsonObject.put("audio_only", callMode != 3);
           jsonObject.put("type", kind);

        }
        catch (JSONException e)
        {
            // A JSONException is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    public long getServerTime()
    {
        return timestamp + AppContext.instance.settings.serverTimeDiff;
    }
}
