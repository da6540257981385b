/*
 * Builds a letter index over names ordered by first letter and shows it as a strip of TextView
 * labels. The build methods turn a cursor column or a string list into entries of {uppercased
 * first letter, first position, last position}. populateSideIndex stores such entries and adds one
 * label per shown entry, with about 20 pixels per label. onSizeChanged rebuilds the labels from
 * the stored entries.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout  {

	/**
	 * Entries kept by the last populateSideIndex call that ran with a nonzero height.
	 */
	private ArrayList<Object[]>indexItems = new ArrayList<Object[]>();

	public CustomLinearLayout(Context context, final AttributeSet attrs) {
		super(context, attrs);	
	}

	/**
	 * Groups adjacent rows by first letter, ignoring case, and puts rows that start with a digit
	 * under "#". Each letter change closes the previous group. A placeholder entry for the empty
	 * starting name always comes first and is removed at the end. Example: "Ann","Al","Bob" gives
	 * ["A",0,1] and ["B",2,2]; an empty cursor gives an empty list.
	 */
	public ArrayList<Object[]> buildIndexFromCursor(Cursor cursor, String column_name) {
		ArrayList<Object[]>indexItems=new ArrayList<Object[]>();

		int startIdx = 0;
		String prevName = "";
		cursor.moveToFirst();

		int column_index = cursor.getColumnIndex(column_name);
		Log.d("column Index", column_index+"");
        if(cursor.moveToFirst())
        {
            int i = 0;
            do {

                String fullname = cursor.getString(column_index);

                // A null or empty value stops the scan, and the open group then runs to the
                // cursor's last row.
                if(fullname == null || fullname.length() == 0)break;
                String curName = fullname.substring(0, 1);

                if (curName.charAt(0) >= '0' && curName.charAt(0) <= '9')
                {
                    if( !("#".equalsIgnoreCase(prevName)) ) {
                        indexItems.add(new Object[] {prevName.toUpperCase(), startIdx - 1, i - 1});
                        startIdx = i + 1;
                        prevName = "#";
                    }
                }
                else
                {

                    if( !(curName.equalsIgnoreCase(prevName)) ) {
                        indexItems.add(new Object[] {prevName.toUpperCase(), startIdx - 1, i - 1});
                        startIdx = i + 1;
                        prevName = curName;
                    }
                }
                i++;

            } while (cursor.moveToNext());
        }
		indexItems.add(new Object[] {prevName.toUpperCase(), startIdx - 1, cursor.getCount() - 1 });

		if(indexItems.size() > 0)
		{
			indexItems.remove(0);
		}

		return indexItems;
	}

	/**
	 * Does the same grouping over a list, but has no "#" group and no stop on empty values; a null
	 * or empty element throws at substring.
	 */
	public ArrayList<Object[]> buildIndexFromList(ArrayList<String> arrayList) {
		ArrayList<Object[]>indexItems=new ArrayList<Object[]>();
		int startIdx = 0;
		String prevName = "";
		String fullname;
		for(int i=0;i<arrayList.size();i++)
		{
			fullname = arrayList.get(i);
			String curName = fullname.substring(0, 1);

			if( !(curName.equalsIgnoreCase(prevName)) )
			{
				indexItems.add(new Object[] {prevName.toUpperCase(), startIdx - 1, i - 1});
				startIdx = i + 1;
				prevName = curName;
			}
		}

		indexItems.add(new Object[] {prevName.toUpperCase(), startIdx - 1, arrayList.size() - 1 });

		if(indexItems.size() > 0)
		{
			indexItems.remove(0);
		}

		return indexItems;
	}

	/**
	 * Halves the entry count until it fits one label per 20 pixels, then labels every delta-th
	 * entry. Example: 26 entries and height 300 give a limit of 15, itemsCount 13, delta 2, and
	 * labels for entries 1, 3, ..., 25.
	 */
	public void populateSideIndex(ArrayList<Object[]> items) {

		Log.v("In method", "Load Side Index");
		int height = getHeight();
		Log.d("Side Index Height", height+"");
		// Before layout the height is zero, so the call returns without keeping the entries.
		if(height<=0)
		{
			return;
		}

		this.indexItems =items;
		removeAllViews();

		Log.d("Index List Size", indexItems.size()+"");

		int itemsCount = indexItems.size(); 
		Log.d("Index List Size", "Index List Size : "+itemsCount);
		if(itemsCount > 0)
		{
			int maxItemsCount = (int) Math.floor(getHeight() / 20);
			while(itemsCount > maxItemsCount)
			{
				itemsCount /= 2;	
			}
			// A view shorter than 20 pixels has a limit of zero, so halving ends at zero and no
			// labels are shown.
			if(itemsCount <= 0) return;

			// integer step between the index entries that are shown
			double delta = indexItems.size() / itemsCount;
			for(double i = 1.0d; i <= indexItems.size(); i += delta)
			{
				Object[] obj = indexItems.get((int)i - 1);
				String indexName = obj[0].toString();

				TextView indexItemView = new TextView(getContext());
				indexItemView.setText(indexName);
				indexItemView.setGravity(Gravity.CENTER);
				indexItemView.setTextSize(12.f);
				indexItemView.setTextColor(getResources().getColor(R.color.sidebar_text_color));
				// A weight of 1 on each label makes the labels share the layout's space evenly.
				LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1 );
				indexItemView.setLayoutParams(params);

				this.addView(indexItemView);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View.MeasureSpec.getSize(widthMeasureSpec);
		View.MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The label count depends on the height, so a size change redraws the labels.
		populateSideIndex(indexItems);
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
