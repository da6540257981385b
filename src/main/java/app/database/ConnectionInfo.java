package app.database;

/**
 * One phone number of a contact, with its type label.
 */
public class ConnectionInfo
{
	public String number;
	public String type;
	public int signalState;
}
