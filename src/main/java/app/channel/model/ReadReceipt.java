/*
 * Holds one recipient's delivery and read state for a message, built from a database row by
 * fromCursor.
 */
package app.channel.model;

import android.database.Cursor;

public class ReadReceipt
{
    public String nick;
    public int    status;
    public long   readAt;
    public long   receivedAt;
    public String errorText=  "";
    public String text;
    public boolean isSent = false;

    /**
     * Copies nick, status and the received and read timestamps from the current row; the cursor is
     * not moved, so the caller must position it first.
     */
    public static ReadReceipt fromCursor(android.database.Cursor cursor)
    {
        ReadReceipt receipt = new ReadReceipt();

        String  groupId    = cursor.getString(cursor.getColumnIndex("group_id"));
        receipt.nick       = cursor.getString(cursor.getColumnIndex("nick"));
        long    messageId  = cursor.getLong(cursor.getColumnIndex("message_id"));
        receipt.status     = cursor.getInt(cursor.getColumnIndex("status"));
        receipt.receivedAt = cursor.getLong(cursor.getColumnIndex("ts_received"));
        receipt.readAt     = cursor.getLong(cursor.getColumnIndex("ts_read"));

        return receipt;
    }
}
