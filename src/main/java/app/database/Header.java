package app.database;

/**
 * One topuplog row: type is the top-up id, name the number, value the amount, length the status
 * and id the date.
 */
public class Header
{
	public int type;
	public String name;
	public String value;
	public int length;
	public long id;
}
