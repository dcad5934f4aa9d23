/*
 * Holds a group's metadata and permission flags; getDescription turns a null description into an
 * empty string so callers need no null check.
 */
package app.channel.model;

public class GroupInfo
{
    public String   groupId;
    public String   ownerId;
    public String   groupName;
    public String   description = null;
    public boolean  isPinned;
    public boolean  isOpen;
    public boolean  isLocked;
    public boolean  isAdmin;
    public boolean canPost;
    public boolean canInvite;
    // as stored in the groups table
    public String   id;
    public String   name;
    public String   avatarId;
    public boolean  owner;
    public boolean  admin;
    public boolean  mute;
    public boolean  locked;
    public boolean  broadcastMode;
    public boolean  broadcastModeWithFollowers;

    public String getDescription() { return description == null ? "" : description; }
}
