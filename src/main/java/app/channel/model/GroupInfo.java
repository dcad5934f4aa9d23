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

    /**
     * Never returns null, so the UI can use it directly.
     */
    public String getDescription() { return description == null ? "" : description; }
}
