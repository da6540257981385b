package app.database;

/**
 * A subscriber's presence entry: subscriber id and number.
 */
public class Message2
{
	public int code;
	public String text;
}
