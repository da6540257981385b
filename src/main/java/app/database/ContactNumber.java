package app.database;

/**
 * One phone number of a contact, with its type label.
 */
public class ContactNumber
{
	public String number;
	public String type;
	public int signalState;
}
