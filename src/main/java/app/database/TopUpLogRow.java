package app.database;

/**
 * One topuplog row: the top-up id, the number, the amount, the status and the date.
 */
public class TopUpLogRow
{
	public int topUpId;
	public String number;
	public String amount;
	public int status;
	public long date;
}
