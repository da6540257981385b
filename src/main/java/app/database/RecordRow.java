package app.database;

/**
 * Plain row holder; text starts null, and timestamp and count start at zero.
 */
public class RecordRow
{
	public short kind = 0;
	public String text;
	public long duration = 0;
	public long timestamp;
	public boolean read = false;
	public int count;
}
