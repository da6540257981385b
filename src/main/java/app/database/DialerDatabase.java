/*
 * Stores and reads the dialer's call log, one-to-one and group messages, group details, top-up
 * log, SMS log and subscriber rows in the SQLite file mobiledialer.db, through one process-wide
 * object from getInstance. Reads mostly use the shared DatabaseHelper connection and return either
 * a value or a cursor that the method leaves open for the caller. Many deletes and some updates
 * instead open their own handle on the same file with openOrCreateDatabase and close it in
 * finally. Writes post change notifications on one or two of the five public Uris so observers can
 * requery. Most failures are caught and printed, leaving null, false, zero or empty results.
 * Construction runs initializeSubscribers, which can refresh subscriber contact data and reset
 * presence.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each area follows one pattern: build SQL or ContentValues, run it on a handle, usually catch and
 * print any exception, then notify observers after a write or hand back the cursor or value after
 * a read.
 */
public class DialerDatabase {

	/**
	 * These five are used here only as keys for notifyChange. A ContentObserver registered on one
	 * of them is told when rows in that area change.
	 */
	public static final Uri logUri = Uri
			.parse("sqlite://mobiledialer.example/log");
	public static final Uri smsLogUri = Uri
			.parse("sqlite://mobiledialer.example/sms_log");
	public static final Uri subscriberUri = Uri
			.parse("sqlite://mobiledialer.example/subscriber");
	public static final Uri messagesUri = Uri
			.parse("sqlite://mobiledialer.example/messages");
	public static final Uri topupLogUri = Uri
			.parse("sqlite://mobiledialer.example/topuplog");

	/**
	 * Cleared by close, so the next getInstance builds a fresh object and runs
	 * initializeSubscribers again.
	 */
	private static DialerDatabase instance = null;

	DatabaseHelper dbHelper;
	private Context context;

	private DialerDatabase(Context context) {
		// only the application context is kept
		this.context = context.getApplicationContext();
		// This is the same file name that the openOrCreateDatabase calls below use, so the
		// helper's connection and those short-lived handles work on the same tables.
		dbHelper = new DatabaseHelper(context, "mobiledialer.db", 4);
		// Runs on every construction, so the first getInstance call, and the first one after
		// close, refreshes subscriber contact data and presence.
		initializeSubscribers();
	}

	public static DialerDatabase getInstance(Context context) {
		// One instance is shared per process. The first caller's context builds it, and later
		// arguments are ignored until close clears it.
		if (instance == null) {
			instance = new DialerDatabase(context);
		}
		return instance;
	}

	public void close() {
		// Closes the helper's connection before the singleton is dropped, so a later getInstance
		// starts with a new helper.
		this.dbHelper.close();
		instance = null;
	}

	// Call log
	public Cursor getCallLogs(int limit) {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns up to limit rows, newest first. The limit is passed as text, so 20 becomes
			// LIMIT 20, and the where text 1=1 matches every row.
			c = db.query("log", new String[] {
					"_id", "number",
					"type", "date",
					"duration" },
					"1=1", null,
					null, null, "date desc", "" + limit);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		// getCount makes the cursor run its query and fill its first window here, inside this
		// method, and the count is discarded. The same call follows most of the cursor-returning
		// queries below.
		if (c != null)
			c.getCount();
		return c;
	}

	public Cursor getSpamCallLogs(int limit) {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Same columns and order as getCallLogs, limited to rows whose type is 3.
			c = db.query("log", new String[] {
					"_id", "number",
					"type", "date",
					"duration" }, "type = 3",
					null, null, null, "date desc", "" + limit);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();

		return c;
	}

	public Cursor getNonSpamCallLogs(int limit) {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns every row whose type is not 3, newest first, up to limit.
			c = db.query("log", new String[] {
					"_id", "number",
					"type", "date",
					"duration" }, "type != 3",
					null, null, null, "date desc", "" + limit);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();

		return c;
	}

	/**
	 * ids is a comma-separated list of _id values and must not be null, because split runs before
	 * the try.
	 */
	public void deleteCallLogByIds(String ids) {
		// String.split drops trailing empty pieces, so "4,7," yields two ids and two delete
		// statements.
		List<String> idlist = Arrays.asList(ids.split(","));
		SQLiteDatabase db = null;
		try {
			// Opens a separate handle rather than using the helper's connection. The finally block
			// closes it whether or not the deletes succeed.
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// Runs one delete per id, each with its own bound argument. An id that matches no row
			// simply removes nothing.
			for (int i = 0; i < idlist.size(); i++) {
				db.delete("log", "_id = ?",
						new String[] { idlist.get(i) });
			}
			// Sends one notification after the whole loop, and none at all if any delete threw.
			context.getContentResolver().notifyChange(logUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void deleteSpamCallLogs() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// All rows of this type are removed in one statement. deleteNonSpamCallLogs uses the
			// same literal with !=.
			db.delete("log", "type = '3'",
					null);
			context.getContentResolver().notifyChange(logUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void deleteNonSpamCallLogs() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.delete("log", "type != '3'",
					null);
			context.getContentResolver().notifyChange(logUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void clearCallLog() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// Deletes every call-log row unconditionally, then sends one notification.
			db.execSQL("delete from log");
			context.getContentResolver().notifyChange(logUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns the number column of the newest row by date, or an empty string when the log is
	 * empty.
	 */
	public String getLastCalledNumber() {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The limit is appended to the orderBy text, which gives ORDER BY date desc limit 1,
			// so at most one row comes back.
			c = db.query("log",
					new String[] { "number" }, null, null, null,
					null, "date desc limit 1");
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				String number = c.getString(0);
				return number;
			}

		} finally {
			if (c != null)
				c.close();
		}
		return "";
	}

	/**
	 * There is no duplicate check, so each call adds a new row. kind is stored in the type column
	 * that the type-3 filters above read.
	 */
	public void insertCallLog(CallLogRow callLog) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number", callLog.number);
			initialValues.put("type", callLog.kind);
			initialValues.put("date", callLog.timestamp);
			initialValues.put("duration", callLog.duration);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("log", null, initialValues);
			context.getContentResolver().notifyChange(logUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	// Messages

	public Cursor getConversationSummaries() {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Builds one row per conversation. The first SELECT groups messages by number and sets
			// groupid to null; the second groups group_messages by groupid. UNION joins them, and
			// ORDER BY date DESC puts the latest conversation first. _id and date are the maxima
			// of each group, while messagecontent and messagetype are bare columns that SQLite
			// takes from a row of the group. A null groupid marks a one-to-one conversation.
			String qry = "SELECT " + "Max(_id) as _id, null as groupid, "
					+ "number, "
					+ "messagecontent, "
					+ "messagetype, "
					+ "Max(date"
					+ ") as date" + " FROM "
					+ "messages" + " GROUP BY "
					+ "number"
					+ " HAVING messages.date = max(messages.date)"
					+ " UNION SELECT " + "Max(_id) as _id, "
					+ "groupid, "
					+ "number, "
					+ "messagecontent, "
					+ "messagetype, "
					+ "Max(date"
					+ ") as date" + " FROM "
					+ "group_messages"
					+ " GROUP BY "
					+ "groupid"
					+ " HAVING group_messages.date = max(group_messages.date)"
					+ " ORDER BY date DESC";

			result = db.rawQuery(qry, null);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the still-null result is returned, so callers of these summary and thread
			// queries must handle a null cursor.
			return result;
		}
		if (result != null)
			result.getCount();
		return result;
	}

	public Cursor getGroupSummaries() {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The group half of getConversationSummaries on its own: one row per groupid, newest
			// first.
			String qry = "SELECT " + "Max(_id) as _id, "
					+ "groupid, "
					+ "number, "
					+ "messagecontent, "
					+ "messagetype, "
					+ "Max(date"
					+ ") as date" + " FROM "
					+ "group_messages"
					+ " GROUP BY "
					+ "groupid"
					+ " HAVING group_messages.date = max(group_messages.date)"
					+ " ORDER BY date DESC";

			result = db.rawQuery(qry, null);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (result != null)
			result.getCount();

		return result;
	}

	public Cursor getMessagesForNumber(String number, int limit) {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The inner query keeps the limit newest rows by date, and the outer query reorders
			// them by received ascending. With limit 50 and 80 stored rows, the 30 oldest by date
			// are dropped and the other 50 come back in arrival order. received is the insert-time
			// clock set by insertMessage.
			String qry = "select * from (select * from "
					+ "messages" + " where "
					+ "number" + "=? "
					+ "order by " + "date"
					+ " desc limit " + limit + ") as t order by "
					+ "received" + " asc";
			// number is bound as an argument, while limit is an int concatenated into the SQL
			// text.
			result = db.rawQuery(qry, new String[] { String.valueOf(number) });
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (result != null)
			result.getCount();

		return result;
	}

	public Cursor getGroupMessages(String groupid, int limit) {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Same two-level query as getMessagesForNumber, but on group_messages and keyed by
			// groupid.
			String qry = "select * from (select * from "
					+ "group_messages"
					+ " where "
					+ "groupid" + "=? "
					+ "order by "
					+ "date" + " desc limit "
					+ limit + ") as t order by "
					+ "received" + " asc";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (result != null)
			result.getCount();
		return result;
	}

	public int getGroupUnreadCount(String groupid) {
		Cursor result = null;
		int cnt = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Counts group rows whose messagetype is not 0 and whose notification is still 0.
			// insertSystemMessage stores notification 1, so its rows are never counted here.
			// markGroupMessagesNotified sets the flag to 1 and brings this count back to 0.
			String qry = "select count("
					+ "notification"
					+ ") as cnt from "
					+ "group_messages"
					+ " where "
					+ "groupid" + "=?"
					+ " and "
					+ "messagetype"
					+ " <>0 and "
					+ "notification" + " =0";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
			// A COUNT query returns one row. These checks only guard the read, and cnt stays 0 if
			// they fail.
			if (result.getCount() > 0) {
				if (result.moveToFirst()) {
					cnt = (result.getInt(result
							.getColumnIndex("cnt")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null)
				result.close();
		}
		return cnt;
	}

	public int getUnreadMessageCount(String number) {
		Cursor result = null;
		int cnt = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Unlike the group count, this one requires messagetype to be exactly 1, so rows of
			// any other type in messages are never counted as unread.
			String qry = "select count("
					+ "notification"
					+ ") as cnt from "
					+ "messages" + " where "
					+ "number" + "=?"
					+ " and "
					+ "messagetype"
					+ " =1 and " + "notification"
					+ " =0";
			result = db.rawQuery(qry, new String[] { String.valueOf(number) });
			if (result.getCount() > 0) {
				if (result.moveToFirst()) {
					cnt = (result.getInt(result
							.getColumnIndex("cnt")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null)
				result.close();
		}
		return cnt;
	}

	public int getUnreadCount() {
		Cursor result = null;
		int cnt = 0;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// UNION ALL keeps both rows when the two counts are equal
			String qry = "select count("
					+ "notification"
					+ ") as cnt from "
					+ "messages"
					+ " where "
					+ "messagetype"
					+ " =1 and "
					+ "notification"
					+ " =0 "
					+ "UNION ALL "
					+ "select count("
					+ "notification"
					+ ") as cnt from "
					+ "group_messages"
					+ " where "
					+ "messagetype"
					+ " <>0 and "
					+ "notification" + " =0";
			result = db.rawQuery(qry, null);
			// Row one holds the messages count and row two the group_messages count, and the two
			// are added. With 3 and 3, plain UNION would collapse them into one row and yield 3;
			// here cnt becomes 6.
			if (result.getCount() > 0) {
				if (result.moveToFirst()) {
					int cnt2 = 0;
					cnt = (result.getInt(result
							.getColumnIndex("cnt")));

					if (result.moveToNext()) {
						cnt2 = (result.getInt(result
								.getColumnIndex("cnt")));
					}
					cnt += cnt2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return cnt;
	}

	/**
	 * Sets notification to 1 on every row for that number, whatever its messagetype, which brings
	 * getUnreadMessageCount for the number to 0.
	 */
	public void markMessagesNotified(String number) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("notification",
					(short) 1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update("messages",
					initialValues, "number"
							+ "=?", new String[] { String.valueOf(number) });
			// Notifies both the subscriber and messages Uris, as insertMessage does.
			context.getContentResolver().notifyChange(subscriberUri, null);
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	/**
	 * The parameter called number is matched against groupid, so this marks every row of one
	 * group.
	 */
	public void markGroupMessagesNotified(String number) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(
					"notification",
					(short) 1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update("group_messages",
					initialValues, "groupid"
							+ "=?", new String[] { String.valueOf(number) });
			context.getContentResolver().notifyChange(subscriberUri, null);
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	/**
	 * utcStamp is concatenated into the where clause, so only rows for the number whose date
	 * equals it exactly are removed. Two rows with the same number and date are both removed.
	 */
	public void deleteMessage(String number, long utcStamp) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.delete("messages",
					"number" + " = ? and " + "date"
							+ " =" + utcStamp, new String[] { String.valueOf(number) });
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * numbers is comma-separated, as in deleteCallLogByIds, and each entry removes that number's
	 * whole thread.
	 */
	public void deleteMessagesByNumbers(String numbers) {
		List<String> numberList = Arrays.asList(numbers.split(","));
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			for (int i = 0; i < numberList.size(); i++) {
				db.delete("messages",
						"number" + " = ?",
						new String[] { numberList.get(i) });
			}
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void deleteGroupMessage(String groupid, long utcStamp) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.delete("group_messages",
					"groupid" + " = ? and "
							+ "date" + " ="
							+ utcStamp, new String[] { String.valueOf(groupid) });
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Removes all messages of each listed group. The group_table rows are left in place.
	 */
	public void deleteGroupsByIds(String ids) {
		List<String> idlist = Arrays.asList(ids.split(","));
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			for (int i = 0; i < idlist.size(); i++) {
				db.delete("group_messages",
						"groupid" + " = ?",
						new String[] { idlist.get(i) });
			}
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void clearMessages() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.execSQL("delete from messages");
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void clearGroupMessagesData() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.execSQL("delete from group_messages");
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void clearGroupMessages() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// Runs the same statement as clearGroupMessagesData.
			db.execSQL("delete from group_messages");
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	// Looks for the same caller id, number and content in the messages table.
	public boolean messageExists(MessageRow message) {
		Cursor c = null;
		boolean exists = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Any match returns true. A query error is printed and leaves false, and the insert
			// methods then go ahead and insert.
			c = db.query("messages", new String[] { "_id" },
					"callerid =? and number =? and messagecontent =?",
					new String[] { String.valueOf(message.callerId),
							String.valueOf(message.number),
							String.valueOf(message.content) }, null, null, null);
			if (c.getCount() > 0)
				exists = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	public void insertMessage(MessageRow message) {
		// Returns silently when messageExists finds the same callerid, number and content, so
		// calling twice with the same row stores it once.
		if (messageExists(message))
			return;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number",
					message.number);
			initialValues.put("date",
					message.timestamp);
			initialValues.put("notification",
					message.notification);
			initialValues.put(
					"messagecontent",
					message.content);
			initialValues.put("messagetype",
					message.messageType);
			initialValues.put("callerid",
					message.callerId);
			initialValues.put(
					"deliverystatus",
					message.deliveryStatus);
			// received is this device's clock at insert time, not message.timestamp. The thread
			// queries order displayed rows by it.
			initialValues.put("received",
					System.currentTimeMillis());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// replace inserts the row, or overwrites a row it conflicts with on a unique
			// constraint. The returned row id, or -1 on error, is only logged.
			long ret = db.replace("messages",
					null, initialValues);
			Log.d("message inserted", "" + ret);
			context.getContentResolver().notifyChange(messagesUri, null);
			context.getContentResolver().notifyChange(subscriberUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void insertGroupMessage(MessageRow message) {
		// The duplicate check goes through messageExists, which queries the messages table, not
		// group_messages.
		if (messageExists(message))
			return;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number",
					message.number);
			initialValues.put("date",
					message.timestamp);
			initialValues.put("notification",
					message.notification);
			initialValues.put(
					"messagecontent",
					message.content);
			initialValues.put("messagetype",
					message.messageType);
			// groupid is the one column beyond insertMessage's set, and it is what the group
			// queries filter and group by.
			initialValues.put(
					"groupid",
					message.groupId);
			initialValues.put("callerid",
					message.callerId);
			initialValues.put(
					"deliverystatus",
					message.deliveryStatus);
			initialValues.put("received",
					System.currentTimeMillis());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long ret = db.replace("group_messages",
					null, initialValues);
			Log.d("message inserted", "" + ret);
			context.getContentResolver().notifyChange(messagesUri, null);
			context.getContentResolver().notifyChange(subscriberUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	/**
	 * callerId is matched against the callerid column, so every message row that shares it gets
	 * the new status. The group variant below does the same on group_messages.
	 */
	public void updateMessageDeliveryStatus(String callerId,
			short deliveryStatus) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(
					"deliverystatus",
					deliveryStatus);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update("messages",
					initialValues, "callerid"
							+ "=?", new String[] { String.valueOf(callerId) });
			context.getContentResolver().notifyChange(subscriberUri, null);
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void updateGroupDeliveryStatus(String callerId, short deliveryStatus) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(
					"deliverystatus",
					deliveryStatus);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update("group_messages",
					initialValues, "callerid"
							+ "=?", new String[] { String.valueOf(callerId) });
			context.getContentResolver().notifyChange(subscriberUri, null);
			context.getContentResolver().notifyChange(messagesUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void insertSystemMessage(String callerId, String groupid,
			String message) {
		// Builds a group row with number "system", messagetype 2 and notification already 1. It
		// appears in the group thread but never in the unread counts. deliveryStatus is not set
		// here, and the row still passes through insertGroupMessage's duplicate check.
		MessageRow row = new MessageRow();
		row.number = "system";
		row.groupId = groupid;
		row.messageType = 2;
		row.timestamp = System.currentTimeMillis();
		row.content = message;
		row.callerId = callerId;
		row.notification = 1;
		insertGroupMessage(row);
	}

	public void insertGroup(String groupId, String groupName, String name,
			int creator) {
		// groupName must not be null. An empty name is stored as "Group", member starts at 1, and
		// replace overwrites a row that conflicts on a unique key instead of failing.
		if (groupName.length() == 0)
			groupName = "Group";

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number", name);
			initialValues.put("groupid", groupId);
			initialValues.put("groupname", groupName);
			initialValues.put("creator", creator);
			initialValues.put("member", 1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.replace("group_table", null,
					initialValues);
			context.getContentResolver().notifyChange(messagesUri, null);
			Log.i("datahelper", "group added " + groupName);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void updateGroupName(String groupId, String groupName) {
		SQLiteDatabase db = null;
		try {
			ContentValues initialValues = new ContentValues();
			// groupid is written back with its own value next to the new name. Only rows with that
			// groupid are touched.
			initialValues.put("groupid", groupId);
			initialValues.put("groupname", groupName);

			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.update("group_table", initialValues,
					"groupid" + " = ?",
					new String[] { groupId });
			context.getContentResolver().notifyChange(messagesUri, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * numbers replaces the stored number column, which getGroupNumbers splits on ';', so the value
	 * should be a ';'-joined list. Returns the count of rows changed, which is 0 for an unknown
	 * group or a thrown update.
	 */
	public int updateGroupNumber(String groupId, String numbers) {
		int rowsAffected = 0;
		SQLiteDatabase db = null;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("groupid", groupId);
			initialValues.put("number", numbers);

			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			rowsAffected = db.update("group_table",
					initialValues, "groupid"
							+ " = ?", new String[] { groupId });
			context.getContentResolver().notifyChange(messagesUri, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
		return rowsAffected;
	}

	public void updateGroup(String groupId, String groupName, String name,
			int creator, int member) {
		// Rewrites every field of an existing group. Unlike insertGroup it never creates a row, so
		// an unknown groupId changes nothing.
		if (groupName.length() == 0)
			groupName = "Group";

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number", name);
			initialValues.put("groupid", groupId);
			initialValues.put("groupname", groupName);
			initialValues.put("creator", creator);
			initialValues.put("member", member);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update(
					"group_table", initialValues,
					"groupid" + "=?",
					new String[] { groupId });
			context.getContentResolver().notifyChange(messagesUri, null);
			Log.i("datahelper", "group added " + groupName);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void updateGroupMember(String groupId, int member) {
		SQLiteDatabase db = null;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("groupid", groupId);
			initialValues.put("member", member);

			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// Changes only the member value of rows with this groupid.
			db.update("group_table", initialValues,
					"groupid" + " = ?",
					new String[] { groupId });
			context.getContentResolver().notifyChange(messagesUri, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public boolean groupExists(String groupid) {
		Cursor c = null;
		boolean exists = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// True when group_table holds any row with this groupid. Errors are printed and read
			// as false.
			c = db.query("group_table", new String[] { "groupid" },
					"groupid =?", new String[] { String.valueOf(groupid) },
					null, null, null);
			if (c.getCount() > 0)
				exists = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	public String getGroupName(String groupid) {
		Cursor result = null;
		String groupName = null;
		int cnt = 0;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns the first matching row's groupname, or null when no row matches.
			String qry = "SELECT "
					+ "groupname"
					+ " FROM " + "group_table"
					+ " where "
					+ "groupid" + " = ?";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			cnt = result.getCount();
		}
		result.moveToFirst();
		if (cnt > 0) {
			groupName = result.getString(0);
		}
		result.close();
		return groupName;
	}

	public String[] getGroupNumbers(String groupid) {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The number column holds members joined by ';', so a stored "101;102" yields {"101",
			// "102"}. Returns null when there is no row or the query fails.
			String qry = "SELECT "
					+ "number"
					+ " FROM " + "group_table"
					+ " where "
					+ "groupid" + " = ?";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (result != null && result.getCount() > 0) {
			result.moveToFirst();
			return result.getString(0).split(";");

		}

		return null;
	}

	public int getGroupMemberCount(String groupid) {
		Cursor result = null;
		int cnt = 0;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns the stored member value of the first matching row, or 0 when there is none.
			String qry = "SELECT "
					+ "member"
					+ " FROM " + "group_table"
					+ " where "
					+ "groupid" + " = ?";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			cnt = result.getCount();
		}
		result.moveToFirst();
		if (cnt > 0) {
			return result.getInt(0);
		}
		return 0;
	}

	public int getGroupCreator(String groupid) {
		Cursor result = null;
		int cnt = 0;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns the stored creator value, or 1 when the group has no row, unlike
			// getGroupMemberCount's default of 0.
			String qry = "SELECT "
					+ "creator"
					+ " FROM " + "group_table"
					+ " where "
					+ "groupid" + " = ?";
			result = db.rawQuery(qry, new String[] { String.valueOf(groupid) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			cnt = result.getCount();
		}
		result.moveToFirst();
		if (cnt > 0) {
			return result.getInt(0);
		} else {
			return 1;
		}
	}

	// Top-up log

	public Cursor getTopupLogs() {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns every top-up row, newest first, with no limit.
			c = db.query("topuplog", new String[] {
					"_id", "topupid",
					"number",
					"amount",
					"status",
					"date" },
					null, null, null,
					null, "date desc");
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();
		return c;
	}

	/**
	 * This is a plain insert, so the same topUpId can be stored twice, and updateTopupStatus then
	 * changes every such row.
	 */
	public void insertTopupLog(TopUpLogRow log) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("topupid", log.topUpId);
			initialValues.put("number",
					log.number);
			initialValues.put("amount",
					log.amount);
			initialValues.put("date", log.date);
			initialValues.put("status", log.status);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("topuplog", null, initialValues);
			context.getContentResolver().notifyChange(topupLogUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public String[] getPendingTopupIds() {
		Cursor c = null;
		String[] ids = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Collects the topupid of every row whose status is 2 or 3.
			c = db.rawQuery(
					"SELECT "
							+ "topupid"
							+ " from "
							+ "topuplog"
							+ " WHERE "
							+ "status"
							+ "=" + 2
							+ " or " + "status"
							+ "=" + 3,
					null);
			// The array is sized from the count first, so it has exactly one slot per row. No
			// matches give an empty array, while a failure before this line leaves null.
			ids = new String[c.getCount()];
			if (c.moveToFirst()) {
				int i = 0;
				do {
					ids[i++] = c.getString(0);
				} while (c.moveToNext());
			}
			return ids;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ids;
	}

	/**
	 * topupid is written back and also concatenated as a literal into the where clause, so every
	 * row with that id gets the new status.
	 */
	public void updateTopupStatus(int topupid, int status) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("topupid", topupid);
			initialValues.put("status", status);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update("topuplog", initialValues,
					"topupid" + "=" + topupid, null);
			context.getContentResolver().notifyChange(topupLogUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	// SMS log

	public Cursor getSmsLogForNumber(String number) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			// The inner try handles query errors. The outer finally closes this separate handle
			// after getCount has already filled the cursor's window.
			try {
				db = context.openOrCreateDatabase("mobiledialer.db",
						Context.MODE_PRIVATE, null);
				// Returns all entries for one number in ascending date order, oldest first.
				c = db.query("sms_log", new String[] {
						"_id", "number",
						"date",
						"type",
						"content" },
						"number" + "=?",
						new String[] { number }, null, null,
						"date" + " asc");
			} catch (Exception e) {
				e.printStackTrace();
				c = null;
			}
			if (c != null)
				c.getCount();
		} finally {
			if (db != null)
				db.close();
		}
		return c;
	}

	public Cursor getSmsLogs(int limit) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			try {
				db = context.openOrCreateDatabase("mobiledialer.db",
						Context.MODE_PRIVATE, null);
				// GROUP BY number leaves one row per number, with the other columns taken from a
				// row SQLite picks in each group. The date desc order and the limit then apply to
				// those grouped rows.
				c = db.query("sms_log", new String[] {
						"_id", "number",
						"date",
						"type",
						"content" }, null, null,
						"number", null,
						"date" + " desc", "" + limit);
			} catch (Exception e) {
				e.printStackTrace();
				c = null;
			}
			if (c != null)
				c.getCount();
		} finally {
			if (db != null)
				db.close();
		}
		return c;
	}

	/**
	 * The row's status is stored in the type column.
	 */
	public void insertSmsLog(SmsLogRow smsLog) {
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number",
					smsLog.number);
			initialValues.put("date",
					smsLog.timestamp);
			initialValues.put("type", smsLog.status);
			initialValues.put("content",
					smsLog.content);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("sms_log", null, initialValues);
			context.getContentResolver().notifyChange(smsLogUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void deleteSmsLogByNumber(String number) {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			// Removes every SMS-log row with exactly this number.
			db.delete("sms_log", "number"
					+ " = ?", new String[] { String.valueOf(number) });
			context.getContentResolver().notifyChange(smsLogUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void deleteSmsLogByNumbers(String numbers) {
		// Comma-separated numbers; each entry removes all of that number's rows, with one
		// notification after the loop.
		List<String> numberList = Arrays.asList(numbers.split(","));
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			for (int i = 0; i < numberList.size(); i++) {
				db.delete("sms_log",
						"number" + " = ?",
						new String[] { numberList.get(i) });
			}
			context.getContentResolver().notifyChange(smsLogUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}

	}

	public void deleteSmsLogByIds(String ids) {
		// Comma-separated _id values, deleted one statement per id.
		List<String> idlist = Arrays.asList(ids.split(","));
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			for (int i = 0; i < idlist.size(); i++) {
				db.delete("sms_log",
						"_id" + " = ?", new String[] { idlist.get(i) });
			}
			context.getContentResolver().notifyChange(smsLogUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	public void clearSmsLog() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			db.execSQL("delete from sms_log");
			context.getContentResolver().notifyChange(smsLogUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	// Subscribers
	public Cursor getSubscribers() {
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Orders by presencestate ascending, then by name case-insensitively. Unlike
			// getSubscribersNotIn and getSubscribersWithExtras, it also returns
			// subscriberimagehash.
			String sql = "SELECT " + "_id"
					+ ",  " + "number" + ", "
					+ "name" + ", "
					+ "lookup_key" + ",  "
					+ "presencestate" + ", "
					+ "presencenote" + ", "
					+ "subscriberimagehash"
					+ " from " + "subscriber"
					+ " ORDER BY " + "presencestate"
					+ " ASC, " + "name" + " COLLATE NOCASE ASC";
			c = db.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();
		return c;
	}

	public Cursor getSubscribersNotIn(String[] numbers) {
		Cursor c = null;
		try {
			// Builds a parenthesised list of quoted values. sqlEscapeString wraps each value in
			// single quotes and doubles any inner quote, so {"a", "b'c"} becomes ('a', 'b''c'). An
			// empty array leaves ().
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				if (i == 0) {
					sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(numbers[i])));
				} else {
					sb.append(", ");
					sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(numbers[i])));
				}
			}
			sb.append(")");
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "SELECT " + "_id"
					+ ",  " + "number" + ", "
					+ "name" + ", "
					+ "lookup_key" + ",  "
					+ "presencestate" + ", "
					+ "presencenote"
					+ " from " + "subscriber"
					+ " WHERE " + "number"
					+ " NOT IN " + sb.toString()
					+ " ORDER BY " + "presencestate"
					+ " ASC, " + "name" + " ASC";
			// Name sorting here is case-sensitive, unlike in getSubscribers.
			c = db.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();
		return c;
	}

	public Cursor getSubscribersWithExtras(String[] numbers) {
		Cursor c = null;
		try {
			// extraNumbers starts as a copy of the requested numbers. Each number found among the
			// stored rows is removed, and each one that remains gets a placeholder row.
			List<String> extraNumbers = new ArrayList<>();
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				extraNumbers.add(numbers[i]);

				if (i == 0) {
					sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(numbers[i])));
				} else {
					sb.append(", ");
					sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(numbers[i])));
				}
			}
			sb.append(")");
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "SELECT "
					+ "_id"
					+ ",  " + "number"
					+ ", " + "name"
					+ ", " + "lookup_key"
					+ ",  "
					+ "presencestate"
					+ ", " + "presencenote"
					+ " from " + "subscriber"
					+ " WHERE " + "number"
					+ " IN " + sb.toString()
					+ " ORDER BY " + "presencestate"
					+ " ASC, " + "name" + " ASC";
			c = db.rawQuery(sql, null);

			// rows for numbers that are not stored as subscribers
			MatrixCursor extras = new MatrixCursor(new String[]{
					"s_id", "_id",
					"number",
					"name",
					"lookup_key",
					"presencestate",
					"presencenote"});
			if (c != null) {

				if (c.moveToFirst()) {
					do {
						String number = c.getString(c.getColumnIndex("number"));

						if (extraNumbers.contains(number))
							extraNumbers.remove(number);
					} while (c.moveToNext());
				}

				for (String extra : extraNumbers) {
					// Each placeholder has s_id and _id 1001, the number itself as lookup_key, an
					// empty name and note, and presencestate 4, the same value
					// initializeSubscribers gives stored rows.
					extras.addRow(new Object[]{1001, 1001, extra, "", extra, 4, ""});
				}
				// MergeCursor yields the stored rows first, then the placeholders. With numbers
				// {"100", "200"} and only 100 stored, row one is 100 from the table and row two is
				// the placeholder for 200.
				c = new MergeCursor(new Cursor[]{c, extras});
			} else {
				for (String extra : extraNumbers) {
					extras.addRow(new Object[]{1001, 1001, extra, "", extra, 4, ""});
				}
				// With no table cursor, the result holds only placeholders, one per requested
				// number.
				c = new MergeCursor(new Cursor[]{extras});
			}
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		if (c != null)
			c.getCount();
		return c;
	}

	public boolean subscriberNumberExists(String number) {
		Cursor c = null;
		boolean exists = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Exact match on number; any row makes the result true.
			c = db.query("subscriber", new String[] {
					"_id" },
					"number" + " =?",
					new String[] { String.valueOf(number) }, null,
					null, null);
			if (c.getCount() > 0)
				exists = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	public boolean subscriberLookupKeyExists(String lookupKey) {
		Cursor c = null;
		boolean exists = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Exact match on lookup_key; any row makes the result true.
			c = db.query("subscriber", new String[] {
					"_id" },
					"lookup_key" + " =?",
					new String[] { String.valueOf(lookupKey) }, null, null, null);
			if (c.getCount() > 0)
				exists = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	// Matches a subscriber of the same contact whose number is a suffix of the given one or the reverse.
	public boolean isSubscriber(String number) {
		// Empty input returns false before any contact lookup.
		if (number.length() == 0)
			return false;
		String lookupKey = ContactUtils.getLookupKey(this.context, number);
		Cursor c = null;
		boolean exists = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Matches a suffix in either direction. Given 9912345 with 12345 stored, the bound
			// text matches '%' || number; given 12345 with 9912345 stored, number like %12345
			// matches. The row's lookup_key must also equal the key ContactUtils returns for the
			// given number.
			c = db.query("subscriber", new String[] {
					"_id" },
					"lookup_key =? and (number like ? OR ? like '%' || number)",
					new String[] { String.valueOf(lookupKey), "%" + number,
							String.valueOf(number) }, null, null, null);
			if (c.getCount() > 0)
				exists = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	public ArrayList<String> getSubscriberNumbers() {
		ArrayList<String> numbers = new ArrayList<>();
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns the number of every subscriber row in whatever order SQLite gives them, or
			// an empty list on no rows or failure.
			c = db.rawQuery("SELECT _id, number from subscriber", null);
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					numbers.add(c.getString(1));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return numbers;
	}

	public int hasPresence(String number) {
		Cursor c = null;
		final int HAS_PRESENCE = 1;
		final int NO_PRESENCE = 0;
		int presence = NO_PRESENCE;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns 1 when any subscriber row has exactly this number, whatever its
			// presencestate value, and 0 otherwise.
			c = db.rawQuery(
					"select "
							+ "presencestate"
							+ " from " + "subscriber" + " where "
							+ "number"
							+ "=?", new String[] { String.valueOf(number) });
			if (c.getCount() > 0 && c.moveToFirst()) {
				presence = HAS_PRESENCE;
			}
			return presence;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return presence;
	}

	public int getPresenceState(String number) {
		Cursor c = null;
		int presence = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns the stored presencestate, or 0 when no row matches or the query fails, so a
			// stored 0 and a missing row look the same.
			c = db.rawQuery("select "
					+ "presencestate"
					+ " from subscriber where " + "number"
					+ "=?", new String[] { String.valueOf(number) });
			if (c.getCount() > 0 && c.moveToFirst()) {
				presence = c.getInt(c
						.getColumnIndex("presencestate"));
				return presence;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return presence;
	}

	public String resolveNumber(String number) {
		Cursor c = null;
		String resolvedNumber = null;
		String lookupKey = ContactUtils.getLookupKey(this.context, number);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Uses the same lookup-key and two-way suffix match as isSubscriber, but returns the
			// stored number of the first match, so the caller gets the form saved in the table.
			// With no match, the input comes back unchanged.
			c = db.query("subscriber", new String[] {
					"_id", "number" },
					"lookup_key" + " =? and (" +
							"number" + " like ? OR ? like '%' || number)",
					new String[] { String.valueOf(lookupKey), "%" + number,
							String.valueOf(number) }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					resolvedNumber = c.getString(c
							.getColumnIndex("number"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return resolvedNumber != null ? resolvedNumber : number;
	}

	public Cursor searchMessages(String string) {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// groupid (none) as getConversationSummaries gives it: the same list shows both
			String qry = "SELECT "
					+ "Max(_id) as _id, null as groupid, "
					+ "number"
					+ ", " + "messagecontent"
					+ ", " + "messagetype" + ", "
					+ "Min(" + "date" + ") as date"
					+ " FROM " + "messages"
					+ " where " + "messages." + "number"
					+ " like ?" + " OR messages."
					+ "messagecontent" + " like ?"
					+ " GROUP BY "
					+ "number"
					+ " ORDER BY date DESC";

			result = db.rawQuery(qry, new String[] { "%" + string + "%",
					"%" + string + "%" });
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (result != null)
			result.getCount();
		return result;
	}

	public String getSubscriberImageHash(String number) {
		Cursor result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns null when no row matches the number or the query fails.
			result = db.query(
					"subscriber",
					new String[]{
							"subscriberimagehash"
					}, "number" + "=?", new String[] { String.valueOf(number) },
					null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (result != null && result.getCount() > 0) {
			if (result.moveToFirst())
				return result.getString(result.getColumnIndex("subscriberimagehash"));
		}
		return null;
	}

	public void insertSubscriber(String number) {
		// Does nothing if the number is already stored. _id comes from ContactUtils.getContactId,
		// name falls back to an empty string, and presencenote starts as a single space.
		// presencestate and the image hash are not set here.
		if (subscriberNumberExists(number)) {
			return;
		}

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("number", number);
			initialValues.put("_id",
					ContactUtils.getContactId(this.context, number));
			String name = ContactUtils.getContactName(
					this.context, number);
			if (name == null) {
				name = "";
			}
			initialValues.put("name", name);
			initialValues.put("presencenote", " ");
			initialValues.put("lookup_key",
					ContactUtils.getLookupKey(this.context, number));
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("subscriber", null,
					initialValues);
			context.getContentResolver().notifyChange(subscriberUri, null);
			Log.i("datahelper", "subsciber added " + number);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void deleteSubscriber(String number) {

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cur = getSubscribers();
			cur.getCount();
			// Removes every subscriber row with exactly this number.
			db.delete("subscriber",
					"number" + " = ?",
					new String[] { String.valueOf(number) });
			cur = getSubscribers();
			cur.getCount();
			context.getContentResolver().notifyChange(subscriberUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Re-reads contact id, name and lookup key for every stored subscriber.
	public void refreshSubscriberContacts() {
		Cursor cur = getSubscribers();
		if (cur != null && cur.moveToFirst()) {
			do {
				String number = cur.getString(cur
						.getColumnIndex("number"));
				String loolupkey = cur.getString(cur
						.getColumnIndex("name"));
				String name = ContactUtils.getContactName(this.context,
						number);
				if (loolupkey != null) {
					loolupkey.equalsIgnoreCase(name);
				}
				// Each row is updated in its own try, so one failing lookup or update does not
				// stop the loop. Both notifications fire once per row.
				try {
					ContentValues initialValues = new ContentValues();
					initialValues.put("_id",
							ContactUtils.getContactId(this.context, number));
					String name2 = ContactUtils.getContactName(
							this.context, number);
					if (name2 == null) {
						name2 = "";
					}
					initialValues.put("name", name2);
					initialValues.put("lookup_key",
							ContactUtils.getLookupKey(this.context, number));
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// _id is rewritten too, so each row's _id follows the contact id that
					// ContactUtils currently gives for its number.
					db.update("subscriber",
							initialValues, "number"
									+ "=?", new String[] { String.valueOf(number) });
					context.getContentResolver().notifyChange(subscriberUri, null);
					context.getContentResolver().notifyChange(messagesUri, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cur.moveToNext());
		}
	}

	public void initializeSubscribers() {
		// Returns at once unless SIPProvider.getStunInfo().IM is true. Otherwise it refreshes
		// contact data first, then sets presencestate to 4 on every row.
		if (!SIPProvider.getStunInfo().IM)
			return;

		Log.i("database", "hello there");
		refreshSubscriberContacts();
		SQLiteDatabase db = null;
		try {

			ContentValues initialValues = new ContentValues();
			initialValues.put("presencestate",
					4);
			int ret = 0;
			db = dbHelper.getWritableDatabase();
			// The where text 1=1 matches all rows. ret is the count changed and is only logged.
			ret = db.update("subscriber",
					initialValues, "1=1", null);

			Log.i("database", "hello there" + ret);
			context.getContentResolver().notifyChange(subscriberUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void updateSubscriberPresence(String number, int presence, String text) {
		try {
			ContentValues initialValues = new ContentValues();
			// number is written with the same value it is matched on, so in effect only
			// presencestate and presencenote change.
			initialValues.put("number", number);
			initialValues.put("presencestate",
					presence);
			initialValues.put("presencenote",
					text);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.update(
					"subscriber", initialValues,
					"number" + "=?",
					new String[] { String.valueOf(number) });
			context.getContentResolver().notifyChange(subscriberUri, null);
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	public void updateSubscriber(String subscriberNumber, String imageHash) {
		SQLiteDatabase db = null;
		try {
			// Refreshes _id and lookup_key from ContactUtils, stores the image hash and resets
			// presencenote to a single space. name and presencestate are left as they are, and
			// this method uses its own handle, closed in finally.
			ContentValues initialValues = new ContentValues();
			String number = subscriberNumber;
			initialValues.put("number", number);
			initialValues.put("_id",
					ContactUtils.getContactId(this.context, number));
			initialValues.put("presencenote", " ");
			initialValues.put("lookup_key",
					ContactUtils.getLookupKey(this.context, number));
			initialValues.put("subscriberimagehash",
					imageHash);
			db = context.openOrCreateDatabase("mobiledialer.db",
					Context.MODE_PRIVATE, null);
			int affectedRows = db.update("subscriber",
					initialValues, "number" + " = ?",
					new String[] { number });
			context.getContentResolver().notifyChange(subscriberUri, null);
			Log.i("Jdoe", "subsciber updated " + number + " rows affected "
					+ affectedRows);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

}
