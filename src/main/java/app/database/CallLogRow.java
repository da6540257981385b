package app.database;

/**
 * One row of the call log (table log); number starts null, and timestamp and count start at zero.
 */
public class CallLogRow
{
	public short kind = 0;
	public String number;
	public long duration = 0;
	public long timestamp;
	public boolean read = false;
	public int count;
}
