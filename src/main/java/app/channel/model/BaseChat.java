/*
 * Holds the fields shared by users and conversations, with a display name that depends on isGroup
 * and a timestamp shifted to server time.
 */
package app.channel.model;

import app.chat.AppContext;

public class BaseChat
{
    public String nick;
    public String name;
    public String avatarId;
    public long   lastUpdate;
    public int    kind;
    public boolean isGroup;
    public boolean isPrivate;

    public String getDisplayName()
    {
        return isGroup ? name : nick;
    }

    public long getServerTime()
    {
        return lastUpdate + AppContext.instance.settings.serverTimeDiff;
    }
}
