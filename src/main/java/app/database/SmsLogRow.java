package app.database;

/**
 * One sms_log row: the number, the date, the text and the status, 0 sent or 1 failed.
 */
public class SmsLogRow
{
	public String number;
	public long timestamp;
	public String content;
	public int status;
}
