/*
 * Keeps the app's SQLite schema: onCreate makes the log, sms_log, subscriber, messages, topuplog,
 * group_table and group_messages tables, and onUpgrade moves an older database forward one version
 * step at a time. The steps change tables through addColumn, which runs one ALTER TABLE ADD
 * COLUMN, and through two rebuild helpers. These helpers move a table aside to its _temp name,
 * create it again from parallel lists of column names and types, copy the rows across and drop the
 * moved copy. All three log SQLite errors instead of throwing, so one failed change does not stop
 * the steps after it.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import app.misc.util.MiscUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private String logTag = "DataBaseOpenHelper";
	/**
	 * Target schema version, also given to SQLiteOpenHelper; onCreate passes it to onUpgrade as
	 * newVersion when it runs the whole chain.
	 */
	private int version;
	private String databaseName;
	
	/**
	 * A null factory makes SQLiteOpenHelper use its default cursor factory.
	 */
	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		this.version = version;
		this.databaseName = name;
	}
	
	/**
	 * Adds one column in place. For example (sms_log, type, integer not null, 0) runs ALTER TABLE
	 * sms_log ADD COLUMN type integer not null DEFAULT 0; an error, such as the column already
	 * existing, is logged and the table stays as it was.
	 */
	public void addColumn(SQLiteDatabase database, String tablename, String columnName, String columnType, String defaultValue)
	{
		// defaultValue goes into the SQL unquoted, so a text default must carry its own quotes, as
		// step 3 passes ''.
		String SQl_statement = "ALTER TABLE " + tablename + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue + ";";
		try 
		{
			database.execSQL(SQl_statement);
		}
		catch(SQLiteException e)
		{
			Log.e(this.logTag, e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds tablename with exactly the listed columns, in list order, keeping its rows.
	 * columnsType needs an entry at every index of columnsName, since both are read by the same
	 * index. Every listed column must already exist in the old table, because the copy selects it
	 * from there; old columns left off the list are dropped with the temp table.
	 */
	public void recreateTable(SQLiteDatabase database, String tablename, ArrayList<String> columnsName, ArrayList<String> columnsType)
	{
		String sql_string = "";
		String tempName = MiscUtils.concat(tablename, "_temp");
		int iter;
		
		String listCol1 = "";
		
		// For names [_id, number] and types [integer primary key autoincrement, text not null],
		// sql_string ends as _id integer primary key autoincrement,number text not null and
		// listCol1 as _id, number.
		for(iter = 0; iter < columnsName.size(); iter++)
		{
			if( iter != 0 )
			{
				sql_string = MiscUtils.concat(sql_string, ",");
				listCol1 = MiscUtils.concat(listCol1, ", ");
			}
			sql_string = MiscUtils.newBuilder(sql_string)
					.append(columnsName.get(iter))
					.append(" ")
					.append(columnsType.get(iter))
					.toString();
			listCol1 = MiscUtils.newBuilder(listCol1)
					.append(columnsName.get(iter))
					.toString();
		}
		
		// Set only after the rename succeeds, so the catch restores the old table only when it was
		// really moved aside; a failed rename leaves the original untouched.
		boolean renamed = false;
		try 
		{
			String SQl_statement = "ALTER TABLE " + tablename + " RENAME TO " + tempName + ";";
			Log.i(this.logTag, "recreateTable- SQl: " + SQl_statement);
			database.execSQL(SQl_statement);
			renamed = true;
			
			SQl_statement = "CREATE TABLE IF NOT EXISTS " + tablename + " (" + sql_string + ");";
			Log.i(this.logTag, "recreateTable- SQl: " + SQl_statement);
			database.execSQL(SQl_statement);
			
			// Columns are named on both sides, so each value lands in the column of the same name
			// whatever order the new definition uses.
			SQl_statement = "INSERT INTO " + tablename + "(" + listCol1 + ") SELECT " + listCol1 + " FROM " + tempName + ";";
			
			Log.i(this.logTag, "recreateTable- SQl: " + SQl_statement);
			database.execSQL(SQl_statement);
		} 
		catch (SQLiteException e) 
		{
			// The error is logged and the caller goes on with its next statement. A failed create
			// or copy puts the renamed table, which holds every row, back under its name.
			Log.e(logTag, "Could not create or Open the database");
			if (renamed)
			{
				database.execSQL("DROP TABLE IF EXISTS " + tablename + ";");
				database.execSQL("ALTER TABLE " + tempName + " RENAME TO " + tablename + ";");
			}
		}
		finally
		{
			try
			{
				// Runs whether or not the copy succeeded, so the _temp name is free for the next
				// rebuild. If the rename failed, or the old table was put back, there is nothing to
				// drop, and that error is logged.
				database.execSQL("DROP TABLE " + tempName + ";");
			}
			catch (Exception e) {
				Log.e(logTag, e.getMessage());
			}
		}
	}
	
	/**
	 * Same rebuild as recreateTable, except the column at index columnToBeAdded is created as
	 * column with that index's type, and its values are copied from its old name. listCol1 holds
	 * the target names of the insert and listCol2 the source names of the select; they differ only
	 * at that index.
	 */
	public void recreateTableWithColumn(SQLiteDatabase database, 
										String table, 
										ArrayList<String> colName, 
										ArrayList<String> colType, 
										int columnToBeAdded, 
										String column)
	{
		
//      rebuild the table with the column at index columnToBeAdded renamed to column
		String sql_string = "";
		String tempName = MiscUtils.concat(table, "_temp");
		int iter;
		
		String listCol1 = "";
		String listCol2 = "";
		String listCol3 = "";
		
		for(iter = 0; iter < colName.size(); iter++ )
		{
			if( iter != 0)
			{
				sql_string = MiscUtils.concat(sql_string, ",");
				listCol1 = MiscUtils.concat(listCol1, ", ");
				listCol2 = MiscUtils.concat(listCol2, ", ");
			}
			// Example: names [_id, time], types [integer, integer], index 1 and column date give
			// _id integer,date integer and copy with INSERT INTO t(_id, date) SELECT _id, time
			// FROM t_temp. An index outside 0..size-1 renames nothing, and the method acts like
			// recreateTable.
			if( iter == columnToBeAdded )
			{
				sql_string += column + " " + colType.get(iter);
				listCol1 = MiscUtils.concat(listCol1, column);
				listCol2 = MiscUtils.newBuilder(listCol2)
						.append(colName.get(iter))
						.toString();
			}
			else
			{
				sql_string = MiscUtils.newBuilder(sql_string)
					.append(colName.get(iter))
					.append(" ")
					.append(colType.get(iter))
					.toString();
				listCol1 = MiscUtils.newBuilder(listCol1)
						.append(colName.get(iter))
						.toString();
				listCol2 = MiscUtils.newBuilder(listCol2)
						.append(colName.get(iter))
						.toString();
			}
		}
		
		boolean renamed = false;
		try 
		{
			database.execSQL("ALTER TABLE " + table + " RENAME TO " + tempName + ";");
			renamed = true;
			
			database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + sql_string + ");");

			database.execSQL("INSERT INTO " + table + "(" + listCol1 + ") SELECT " + listCol2 + " FROM " + tempName + ";");
			
		} 
		catch (SQLiteException e) 
		{
			Log.e(logTag, "Could not create or Open the database");
			// As in recreateTable, the renamed table with every row takes its name back.
			if (renamed)
			{
				database.execSQL("DROP TABLE IF EXISTS " + table + ";");
				database.execSQL("ALTER TABLE " + tempName + " RENAME TO " + table + ";");
			}
		}
		finally
		{
			try
			{
				database.execSQL("DROP TABLE " + tempName + ";");
			}
			catch (Exception e) {
				Log.e(logTag, e.getMessage());
			}
		}
	
	}
	
	/**
	 * Passes straight to SQLiteOpenHelper; the annotation only silences lint's API-level check on
	 * this method.
	 */
	@Override
	@SuppressLint("NewApi")
	public String getDatabaseName() {
		return super.getDatabaseName();
	}

	/**
	 * Creates each table in its newest layout; IF NOT EXISTS leaves a table that is already
	 * present, with whatever columns it has, unchanged.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql_string = "create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)";
		db.execSQL(sql_string);
		
		sql_string = "create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)";
		db.execSQL(sql_string);
		
		sql_string = "create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)";
		db.execSQL(sql_string);
	
		sql_string = "create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)";		
		db.execSQL(sql_string);	
		
		// topup tables
		sql_string = "create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)";
		db.execSQL(sql_string);
		
		//group chat tables
		
		sql_string = "create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)";
		db.execSQL(sql_string);
		
		sql_string = "create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)";		
		db.execSQL(sql_string);
		
		// A stored version of 0 sends the tables just created through the full upgrade chain, from
		// 0 to version.
		if(db.getVersion() == 0)
		{
			Log.i(logTag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
			onUpgrade(db, 0, version);
		}
		
	}

	/**
	 * Runs the steps for oldVersion+1 up to newVersion in ascending order, one switch case per
	 * version; versions without a case do nothing, and an equal or lower newVersion runs no step.
	 * Example: 1 to 4 runs cases 2, 3 and 4; 0 to 4 first passes version 1 through default.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String SQL_statement = "";
		// Shared by every step: each clears both lists before filling them, and the rebuild
		// helpers pair names with types by index.
		ArrayList<String> columnsName = new ArrayList<String>();
		ArrayList<String> columnsType = new ArrayList<String>();
		
		Log.i(logTag, "onUpgrade oldVersion: "+oldVersion+" newVersion: "+ newVersion);
		
		if( newVersion > oldVersion )
		{
			while( oldVersion < newVersion)
			{
				oldVersion++;
				
				switch ( oldVersion) 
				{
				// Rebuilds log, adds type to sms_log, renames time to date in log, sms_log and
				// topuplog, and drops contacts. The lists come from MiscUtils.addPairs, so each
				// index handed to recreateTableWithColumn must be the position where time lands in
				// those lists.
				case 2:
					Log.i(logTag, "migrating to version 2");
					//fix log table
					
					columnsName.clear();
					columnsType.clear();
					columnsName.add("_id");
					columnsType.add("integer primary key autoincrement");
					columnsName.add("number");
					columnsType.add("text not null");
					MiscUtils.addPairs(columnsName, "type", columnsType, "integer not null", "time");
					MiscUtils.addPairs(columnsType, "integer not null", columnsName, "duration", "integer not null");
					this.recreateTable(db, "log", columnsName, columnsType);
					
					//fix sms_log table
					addColumn(db, "sms_log", "type", "integer not null", "0");
					
					//rename time column to date in log table
					columnsName.clear();
					columnsType.clear();
					columnsName.add("_id");
					columnsType.add("integer primary key autoincrement");
					columnsName.add("number");
					MiscUtils.addPairs(columnsType, "text not null", columnsName, "type", "integer not null");
					MiscUtils.addPairs(columnsName, "time", columnsType, "integer not null", "duration");
					columnsType.add("integer not null");
					this.recreateTableWithColumn(db, "log", columnsName, columnsType, 3, "date");
					
					//rename time column to date in sms_log table
					columnsName.clear();
					columnsType.clear();
					columnsName.add("_id");
					columnsType.add("integer primary key autoincrement");
					columnsName.add("number");
					MiscUtils.addPairs(columnsType, "text not null", columnsName, "time", "integer not null");
					MiscUtils.addPairs(columnsName, "content", columnsType, "text not null", "type");
					columnsType.add("integer not null");
					this.recreateTableWithColumn(db, "sms_log", columnsName, columnsType, 2, "date");
					
					//rename time column to date in topuplog table
					columnsName.clear();
					columnsType.clear();
					columnsName.add("_id");
					columnsType.add("integer primary key autoincrement");
					columnsName.add("topupid");
					MiscUtils.addPairs(columnsType, "integer not null", columnsName, "number", "text not null");
					MiscUtils.addPairs(columnsName, "amount", columnsType, "text not null default 0", "status");
					MiscUtils.addPairs(columnsType, "integer not null", columnsName, "time", "integer not null");
					this.recreateTableWithColumn(db, "topuplog", columnsName, columnsType, 5, "date");
					
					// drop the obsolete contacts table
					try 
					{
						// Without IF EXISTS this throws when there is no contacts table, as on a
						// database just made by onCreate; the error is only logged.
						db.execSQL("DROP TABLE contacts;");
					} 
					catch (SQLiteException e) 
					{
						Log.e(logTag, e.getMessage());
					}
					
					break;
				// Adds name to subscriber and received to messages, then rebuilds messages with
				// exactly the listed columns in this order.
				case 3:
					Log.i(logTag, "migrating to version 3");
					//add name colum to subscribers table
					this.addColumn(db, "subscriber", "name", "text", "''");
					
					//add received column to message table
					//add default value then update all valuses to date
					try 
					{
						// Adding received with DEFAULT 0 and then copying date into it fills
						// existing rows; if received already exists the ALTER throws, the UPDATE
						// is skipped, and the catch only prints the trace.
						db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
						db.execSQL("UPDATE messages SET received = date;");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					columnsName.clear();
					columnsType.clear();
					
					columnsName.add("callerid");
					columnsType.add("text primary key");
					
					columnsName.add("_id");
					columnsType.add("integer default 100");
					
					MiscUtils.addPairs(columnsName, "number", columnsType, "text not null", "messagetype");
					MiscUtils.addPairs(columnsType, "integer not null default 2", columnsName, "deliverystatus", "integer not null default 1");
					MiscUtils.addPairs(columnsName, "date", columnsType, "integer not null", "messagecontent");
					MiscUtils.addPairs(columnsType, "text not null", columnsName, "notification", "integer");
					
					
					columnsName.add("received");
					columnsType.add("integer not null");
					
					// The copy needs every listed column, received included, in the current
					// messages table, or the rebuild is undone.
					recreateTable(db, "messages", columnsName, columnsType);
					
					break;
				// subscriber is copied into temp_sub, where number is the primary key, then
				// swapped back. Of rows with a repeated number the first is kept, as
				// insertSubscriber keeps it. subscriberimagehash is not copied and starts null.
				case 4:
					Log.i(logTag, "migrating to version 4");
					//create group tables
					
					SQL_statement = "create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)";
					// Same definitions as in onCreate, so IF NOT EXISTS makes them no-ops when
					// onCreate already made the tables. Unlike the helpers, this step's direct
					// statements are not caught, so an SQLite error here leaves onUpgrade.
					db.execSQL(SQL_statement);
					
					SQL_statement = "create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)";		
					db.execSQL(SQL_statement);	
					
					//make a temp table with primary number
					db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
					//move data to temp table
					db.execSQL("INSERT OR IGNORE INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
					//drop the old table...
					db.execSQL("DROP TABLE subscriber");
					//rename temp table
					db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");
					
					columnsName.clear();
					columnsType.clear();
					
					columnsName.add("_id"); columnsType.add("integer");
					columnsName.add("number"); columnsType.add("text primary key not null");
					MiscUtils.addPairs(columnsName, "name", columnsType, "text", "lookup_key");
					MiscUtils.addPairs(columnsType, "text not null", columnsName, "presencestate", "integer not null default 4");
					MiscUtils.addPairs(columnsName, "presencenote", columnsType, "text", "subscriberimagehash");
					columnsType.add("text");
					
					recreateTable(db, "subscriber", columnsName, columnsType);
					
					break;

				default:
					break;
				}
			}
		}
	}

}
