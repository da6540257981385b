package app.database;

/**
 * A subscriber's presence entry: subscriber id and number.
 */
public class SubscriberEntry
{
	public int id;
	public String number;
}
