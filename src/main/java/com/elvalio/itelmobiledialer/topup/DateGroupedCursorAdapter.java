/*
 * Adapter over a cursor that puts a date header row before each run of rows that share a calendar
 * day, read from a millisecond column. The constructor walks the cursor once and fills structures
 * keyed by list position: whether the row is a header, how many headers precede it, and the label
 * of each header. getItem uses those counts to move the shared cursor to the matching record, and
 * subclasses supply getView.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class DateGroupedCursorAdapter extends BaseAdapter {	
	
	protected Cursor cursor;
	private ArrayList<Boolean> isHeaderRow;
	protected ArrayList<Integer> rowPositions;
	protected HashMap<Integer, String> dateLabels;
	
	/**
	 * Only the previous row's date is compared, so a day that comes back after another day gets a
	 * second header. Example: rows dated today, today, yesterday give positions header, row 0, row
	 * 1, header, row 2.
	 */
	public DateGroupedCursorAdapter(Cursor c, String keyForGrouping) {
		cursor = c;
		dateLabels = new HashMap<Integer, String>();
		rowPositions = new ArrayList<Integer>();
		isHeaderRow = new ArrayList<Boolean>();		

		SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
		long time=0;
		String formattedDate,lastDate="";
		
		// number of header rows inserted so far; stored per row to map list positions back to cursor rows
		int totalRows = 0;
		int lastIndex = 0;
		
		if (cursor.moveToFirst()) {
			do {
				time = cursor.getLong(cursor.getColumnIndex(keyForGrouping));
				Date date = new Date(time);
			    formattedDate = sdf.format(date);
			    
			    if (!lastDate.equals(formattedDate)) {
					if (formattedDate.equals(sdf.format(new Date()))) {
						dateLabels.put(lastIndex, "Today");
					}
					else if (formattedDate.equals(sdf.format(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000))))) {
						dateLabels.put(lastIndex, "Yesterday");
					}
					else {
						dateLabels.put(lastIndex, formattedDate);
					}
			    	rowPositions.add(totalRows);
			    	isHeaderRow.add(true);
			    	lastDate = formattedDate;
					totalRows++;
					lastIndex++;
				}
				
			    rowPositions.add(totalRows);
			    isHeaderRow.add(false);
			    
			    lastIndex++;
			    
			} while (cursor.moveToNext());			
		}
	}
	
	@Override
	public int getCount() {
		return rowPositions.size();
	}

	@Override
	public Object getItem(int position) {
		// Subtracting the headers above gives the cursor row: position 4 with 2 headers above maps
		// to row 2. The cursor is moved and null is returned, so callers read the cursor itself.
		cursor.moveToPosition(position - rowPositions.get(position));
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeaderRow.get(position) == true ? 1 : 0;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
