package app.database;

/**
 * One messages or group_messages row; callerId, groupId, content and number start null, and
 * deliveryStatus starts at 100.
 */
public class MessageRow
{
	public String callerId;
	public short messageType = 0;
	public short notification = 0;
	public short deliveryStatus = 100;
	public String groupId;
	public String content;
	public String number;
	public long timestamp;
}
