package app.database;

/**
 * Plain row holder; key, name, value and label start null, and priority starts at 100.
 */
public class SettingsRow
{
	public String key;
	public short flagsLow = 0;
	public short flagsHigh = 0;
	public short priority = 100;
	public String name;
	public String value;
	public String label;
	public long timestamp;
}
