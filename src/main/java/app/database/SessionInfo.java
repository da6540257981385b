package app.database;

/**
 * One sms_log row: app is the number, stream the text, version 0 sent or 1 failed.
 */
public class SessionInfo
{
	public String app;
	public long timestamp;
	public String stream;
	public int version;
}
