package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			names.add(c.getString(1));
		c.close();
		return names;
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	private static long single(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		assertTrue(sql, c.moveToFirst());
		long value = c.getLong(0);
		c.close();
		return value;
	}

	@Test
	public void newDatabaseGetsTheNewestSchema() {
		SQLiteDatabase db = new DatabaseHelper(context, "new.db", 4).getWritableDatabase();

		assertEquals(4, db.getVersion());
		assertEquals(set("_id", "number", "type", "date", "duration"), columns(db, "log"));
		assertEquals(set("_id", "number", "type", "date", "content"), columns(db, "sms_log"));
		assertEquals(set("_id", "topupid", "number", "amount", "status", "date"), columns(db, "topuplog"));
		assertEquals(set("_id", "number", "name", "lookup_key", "presencestate", "presencenote", "subscriberimagehash"),
				columns(db, "subscriber"));
		assertTrue(columns(db, "messages").contains("received"));
		assertTrue(columns(db, "group_messages").contains("groupid"));
		assertEquals(set("groupid", "groupname", "number", "creator", "member"), columns(db, "group_table"));
	}

	@Test
	public void upgradeFromVersionOneKeepsRowsUnderTheNewColumns() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
		old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null, duration integer not null)");
		old.execSQL("create table sms_log(_id integer primary key autoincrement, number text not null, time integer not null, content text not null)");
		old.execSQL("create table topuplog(_id integer primary key autoincrement, topupid integer not null, number text not null, amount text not null default 0, status integer not null, time integer not null)");
		old.execSQL("create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer)");
		old.execSQL("create table subscriber(_id integer, number text not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
		old.execSQL("create table contacts(_id integer)");
		old.execSQL("insert into log(number, type, time, duration) values (?, ?, ?, ?)", new Object[] {"5551", 1, 1000, 30});
		old.execSQL("insert into sms_log(number, time, content) values (?, ?, ?)", new Object[] {"5552", 2000, "hi"});
		old.execSQL("insert into topuplog(topupid, number, amount, status, time) values (?, ?, ?, ?, ?)", new Object[] {7, "5553", "10", 1, 3000});
		old.execSQL("insert into messages(callerid, number, date, messagecontent) values (?, ?, ?, ?)", new Object[] {"c1", "5554", 4000, "yo"});
		old.execSQL("insert into subscriber(_id, number, lookup_key) values (?, ?, ?)", new Object[] {3, "5555", "k"});
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new DatabaseHelper(context, "old.db", 4).getWritableDatabase();

		assertEquals(1000, single(db, "select date from log where number = '5551'"));
		assertEquals(30, single(db, "select duration from log where number = '5551'"));
		assertEquals(2000, single(db, "select date from sms_log where number = '5552'"));
		assertEquals(0, single(db, "select type from sms_log where number = '5552'"));
		assertEquals(3000, single(db, "select date from topuplog where topupid = 7"));
		assertEquals(4000, single(db, "select received from messages where callerid = 'c1'"));
		assertEquals(3, single(db, "select _id from subscriber where number = '5555'"));
		assertTrue(columns(db, "subscriber").contains("name"));
		assertFalse(columns(db, "log").contains("time"));
		assertTrue(columns(db, "contacts").isEmpty());
		assertTrue(columns(db, "group_table").contains("groupid"));
	}

	@Test
	public void upgradeKeepsRowsItCannotCopyAndTheFirstOfARepeatedSubscriber() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("odd.db"), null);
		// a message table without notification, an SMS without its text, a number listed twice
		old.execSQL("create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null)");
		old.execSQL("create table sms_log(_id integer primary key autoincrement, number text not null, time integer not null, content text)");
		old.execSQL("create table subscriber(_id integer, number text not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
		old.execSQL("insert into messages(callerid, number, date, messagecontent) values (?, ?, ?, ?)", new Object[] {"c1", "5554", 4000, "yo"});
		old.execSQL("insert into sms_log(number, time) values (?, ?)", new Object[] {"5552", 2000});
		old.execSQL("insert into subscriber(_id, number, lookup_key) values (?, ?, ?)", new Object[] {3, "5555", "k"});
		old.execSQL("insert into subscriber(_id, number, lookup_key) values (?, ?, ?)", new Object[] {4, "5555", "k"});
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new DatabaseHelper(context, "odd.db", 4).getWritableDatabase();

		assertEquals(4000, single(db, "select date from messages where callerid = 'c1'"));
		assertEquals(2000, single(db, "select time from sms_log where number = '5552'"));
		assertEquals(1, single(db, "select count(*) from subscriber"));
		assertEquals(3, single(db, "select _id from subscriber where number = '5555'"));
	}
}
