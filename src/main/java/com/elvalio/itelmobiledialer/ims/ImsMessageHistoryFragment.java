/*
 * Shows a searchable list of message conversations, one row per single number or per group, filled
 * by a loader whose background query returns conversation summaries or search results depending on
 * the search box text. Each finished load goes through updateCursor, which swaps the adapter's
 * cursor, restores the scroll position and sets endReached when the row count did not change.
 * While endReached is false, binding the last row restarts the loader. In selection mode, ticked
 * numbers and group ids collect in two lists that the row checkboxes, the select-all box and the
 * take_action button all share; take_action deletes the chosen conversations.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ImsMessageHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> , View.OnClickListener{
    /**
     * The same id is used by initLoader and every restartLoader, so each restart replaces this one
     * loader instead of adding another.
     */
    private final int LOADER_ID = 0;
    private ListView imsHistoryListview;
    private ViewGroup rootView = null;
    private Bundle savedState = null;

    /**
     * Set by updateCursor when a reload returned the same row count as the previous one; while
     * true, binding the last row no longer restarts the loader.
     */
    private boolean endReached =false;
    /**
     * Keyed by number, and it also stores null results, so a number with no contact is not looked
     * up again; a new map is made whenever the adapter is constructed.
     */
    private HashMap<String, String> numberNameCache;
    /**
     * Stores null bitmaps too; imageUpdateReceiver overwrites the entry for a number when its
     * picture changes.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private ListScrollListener listScrollListener;

    /**
     * Every text change calls updateSearchQuery, which restarts the loader only when the
     * normalized query differs from the current one.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable sequence) { }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int before, int after) { }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int after) {
            updateSearchQuery();
        }
    }

    /**
     * Made once per row view in newView and kept as its tag; number and groupId record which
     * conversation the row currently shows, so the checkbox listener acts on the right item after
     * the view is recycled.
     */
    static class ViewHolder {
        TextView dateHeader;
        TextView nameText;
        TextView timeText;
        TextView messageText;
        TextView notificationText;
        TextView numberText;
        ImageView typeIcon;
        ImageView contactImage;
        LinearLayout contentLayout;
        LinearLayout headerLayout;
        String number;
        String groupId;
        CheckBox checkBox;
    }


    private class HistoryCursorAdapter extends CursorAdapter {
        public HistoryCursorAdapter(Cursor c) {
            // Starts with no cursor and no auto-requery; the constructor argument is ignored, and
            // data arrives later through changeCursor in updateCursor.
            super(getActivity(), null, false);
            numberNameCache = new HashMap<>();
            bitmapCache = new HashMap<>();
        }

        public void bindView(View convertView, Context context, final Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) (convertView.getTag());

            // Captured on every bind so that updateCursor can put the list back at the same row
            // and pixel offset after the next cursor is swapped in.
            firstVisiblePosition = imsHistoryListview.getFirstVisiblePosition();
            View v = imsHistoryListview.getChildAt(0);
            // The top of child 0 is negative when that row is partly scrolled off; an empty list
            // gives 0.
            firstVisibleTop = (v == null) ? 0 : v.getTop();

            if(selectionMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.checkBox.setChecked(false);
            }

            // Binding the last loaded row triggers another load. Example: rowCount 20, row 19
            // bound, so the loader restarts; if it again returns 20 rows, updateCursor sets
            // endReached and this stops.
            if(cursor.getPosition()==rowCount-1 && !endReached ){
                LoaderManager.getInstance(ImsMessageHistoryFragment.this).restartLoader(LOADER_ID, null, ImsMessageHistoryFragment.this);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
            int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
            long time = cursor.getLong(cursor.getColumnIndex("date"));
            final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));

            //message header
            int position = cursor.getPosition();
            DateFormat clfragmentDateFormat;
            //show header in every category
            DateFormat sf = new SimpleDateFormat("dd, MMM yyyy");
            String date = sf.format(cursor.getLong(cursor.getColumnIndex("date")));
            String predate = "";
            boolean grouped;
            // Reads the previous row's date to decide whether this row opens a new day; for
            // position 0, moveToPosition(-1) returns false, so predate stays empty and a header is
            // shown.
            if (cursor.moveToPosition(position - 1)) {
                predate = sf.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            // Moves back to the bound row; without this, every later read in this method would
            // come from the previous row.
            cursor.moveToPosition(position);
            if (predate.equalsIgnoreCase("") || !date.equalsIgnoreCase(predate)) {
                grouped = false;
            } else {
                grouped = true;
            }
            if(!grouped) {
                viewHolder.headerLayout.setVisibility(View.VISIBLE);
                clfragmentDateFormat = new SimpleDateFormat("dd, MMM yyyy");
                String sDate = clfragmentDateFormat.format(time);
                String currentDate = clfragmentDateFormat.format(new Date());
                long nowTime = System.currentTimeMillis();
                // Subtracts 86,400,000 ms, giving a time on the previous calendar day whose
                // formatted string is compared against the row's date.
                nowTime -= (1 * 24 * 3600 * 1000);
                String yesterday = clfragmentDateFormat.format(new Date(nowTime));
                // Formatted strings are compared, so any time on the same calendar day in the
                // default time zone counts as today or yesterday.
                if (sDate.equals(currentDate)) {
                    sDate = getString(R.string.today);
                } else if (sDate.equals(yesterday)) {
                    sDate = getString(R.string.yesterday);
                }
                viewHolder.dateHeader.setText(sDate);
            }
            else{
                viewHolder.headerLayout.setVisibility(View.GONE);
            }

            // Stored so the checkbox listener, which reads the holder from the view, knows which
            // conversation this recycled row now shows.
            viewHolder.number = number;
            viewHolder.groupId = groupId;

            // Checked state comes from the selection lists, not from the recycled view, so reused
            // rows do not carry over a stale tick. A group row is looked up by its group id alone.
            if(groupId == null ? selectedNumbers.contains(number) : selectedGroupIds.contains(groupId)) {
                viewHolder.checkBox.setChecked(true);
            }
            else {
                viewHolder.checkBox.setChecked(false);
            }

            viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).
                    format(new Date(time)));

            // Types 1 and 2 both get the incoming icon and 0 gets the outgoing one; any other
            // value leaves the background the view already had.
            if (type == 1) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            } else if (type == 0) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
            } else if(type == 2) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            }

            String name;
            // Uses containsKey rather than a null check on get, so a cached null name does not
            // cause a second lookup.
            if(!numberNameCache.containsKey(number)) {
                name = ContactUtils.getContactName(getActivity(), number);
                numberNameCache.put(number, name);
            }
            else {
                name = numberNameCache.get(number);
            }

            // Group rows show the group name and a participant count instead of contact details;
            // the name lookup above still runs for the row's number.
            if(groupId != null) {
                viewHolder.nameText.setText(DialerDatabase.getInstance(getActivity()).getGroupName(groupId));
                String[] participants = DialerDatabase.getInstance(getActivity()).getGroupNumbers(groupId);
                viewHolder.numberText.setText(participants.length + " Participants");
            }
            else {
                // With no contact name, the number moves to the title line and the subtitle shows
                // the unknown string.
                if (name != null && !name.equals("")) {
                    viewHolder.nameText.setText(name);
                    viewHolder.numberText.setText(number);
                } else {
                    viewHolder.nameText.setText(number);
                    viewHolder.numberText.setText(getString(R.string.unknown));
                }
            }
            Bitmap bitmap;
            // Cached the same way as names, null included; pictures are loaded at 96 by 96.
            if(!bitmapCache.containsKey(number)) {
                bitmap = ProfilePicHelper.loadProfileBitmap(context, number, 96, 96);
                bitmapCache.put(number, bitmap);
            }
            else {
                bitmap = bitmapCache.get(number);
            }

            // Group rows always get the group icon, whatever bitmap is cached for the number.
            if(groupId != null) {
                viewHolder.contactImage.setImageResource(R.drawable.ic_action_group);
            }
            else if (bitmap == null) {
                viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            } else {
                viewHolder.contactImage.setImageBitmap(bitmap);
            }

            viewHolder.messageText.setText(SmileyParser.addSmileys(context, message));

            // Queried on every bind and not cached, so the badge follows the database each time
            // the row is redrawn.
            int messageCount;
            if(groupId == null)
                messageCount = DialerDatabase.getInstance(getActivity()).getUnreadMessageCount(number);
            else
                messageCount= DialerDatabase.getInstance(getActivity()).getGroupUnreadCount(groupId);
            if (messageCount > 0) {
                viewHolder.notificationText.setVisibility(ListView.VISIBLE);
                viewHolder.notificationText.setText("" + messageCount);
            } else {
                viewHolder.notificationText.setVisibility(ListView.GONE);
            }
			
			// Created again on every bind so that it captures this row's rowId, number and
			// groupId.
			viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
						// Group rows pass the group id and its member numbers, single rows pass
						// the number; the messages are then marked notified and the host, cast to
						// IMSFragmentActivity, returns to its root.
						Intent intent = new Intent(getActivity(), SendMessageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("_id", rowId);
						if(groupId!=null) {
							intent.putExtra("groupid", groupId);
							intent.putExtra("selectednumbers", DialerDatabase.getInstance(getActivity()).getGroupNumbers(groupId));
						}
						else
							intent.putExtra("number", number);
						startActivity(intent);
						if(groupId==null)
							DialerDatabase.getInstance(getActivity()).markMessagesNotified(number);
						else
							DialerDatabase.getInstance(getActivity()).markGroupMessagesNotified(groupId);
						((IMSFragmentActivity)getActivity()).returnToRoot();
				}
            } );
			
			// Reads the holder from the checkbox's grandparent tag instead of capturing it, so the
			// change applies to whatever conversation the recycled row currently shows; this
			// depends on the checkbox sitting two levels below the row view.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
			{
							
				View view = (View)((checkBox.getParent()).getParent());
				ViewHolder viewHolder1 = (ViewHolder)view.getTag();
				if(viewHolder1.groupId == null) {
					// The lists change only when the state really changes, so they hold no
					// duplicates; unticking any row also clears select-all, so take_action then
					// deletes only the listed items.
					if(selectedNumbers.contains(viewHolder1.number) && !isChecked) {
						selectedNumbers.remove(viewHolder1.number);
						if (selectAllCheckBox.isChecked())
							selectAllCheckBox.setChecked(false);
					}
					else if(!selectedNumbers.contains(viewHolder1.number) && isChecked) {
						selectedNumbers.add(viewHolder1.number);
					}
				}
				else{
					if(selectedGroupIds.contains(viewHolder1.groupId) && !isChecked) {
						selectedGroupIds.remove(viewHolder1.groupId);
						if (selectAllCheckBox.isChecked())
							selectAllCheckBox.setChecked(false);
					}
					else if(!selectedGroupIds.contains(viewHolder1.groupId) && isChecked) {
						selectedGroupIds.add(viewHolder1.groupId);
					}
				}
			}
		}); 
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; views are looked up once here and reused through the tag
            // by each later bindView.
            View convertView = getLayoutInflater().inflate(R.layout.ims_history_items, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.pcl_header);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.pcl_duration);
            viewHolder.notificationText = (TextView) convertView.findViewById(R.id.notification);
            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.pcl_content);
            viewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header);

            convertView.setTag(viewHolder);
            return convertView;
        }

        public boolean areAllItemsEnabled() {
            return false;
        }


    }

    private HistoryCursorAdapter historyAdapterObj;
    private EditText searchEditText;

    /**
     * Written in bindView and read by updateCursor to restore the scroll position.
     */
    private int firstVisiblePosition = 0;
    private int pageNumber = 1;
    /**
     * Set by loadInBackground from the new cursor; updateCursor compares it with lastRowCount to
     * detect whether a reload added rows.
     */
    private int rowCount = 0;
    private int lastRowCount = 0;
    private int firstVisibleTop = 0;
    
    /**
     * Set to null or non-empty text by updateSearchQuery, but loadInBackground overwrites it from
     * the edit box, so it can also hold an empty string.
     */
    String searchQuery=null;

    /**
     * Single rows are tracked by number and group rows by group id; both lists are created in
     * onCreateView before any row is bound.
     */
    private ArrayList<String> selectedNumbers = null;
    private ArrayList<String> selectedGroupIds = null;

    /**
     * Holds the last cursor built by loadInBackground; select-all and toggleSelectionMode read it,
     * so both need a finished load.
     */
    private Cursor cursor = null;

    private LinearLayout mHeader;
    private CheckBox selectAllCheckBox;

    private boolean selectionMode = false;

    /**
     * Request code that lets onActivityResult recognize the people-selection result.
     */
    static final int GET_SELECTED_CONTACT_NUMBER = 1001;

    /**
     * Runs after onCreateView, which must already have set rootView and selectAllCheckBox.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Handler handler = new Handler();
        imsHistoryListview = (ListView)rootView.findViewById(R.id.ims_history);
        historyAdapterObj = new HistoryCursorAdapter(null);
        listScrollListener = new ListScrollListener(historyAdapterObj);
        imsHistoryListview.setOnScrollListener(listScrollListener);
        imsHistoryListview.setAdapter(historyAdapterObj);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new state.
                if(selectAllCheckBox.isChecked()){
                    selectAllCheckBox.setChecked(true);

                    // Walks all rowCount rows from the first, adding each group id or number, then
                    // rewinds. Example: three rows, one of them a group, give one group id and two
                    // numbers.
                    cursor.moveToFirst();
                    selectedNumbers.clear();
                    selectedGroupIds.clear();

                    for (int i = 0; i < rowCount; i++) {
                        if(cursor.getString(cursor.getColumnIndex("groupid")) != null)
                            selectedGroupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));
                        else
                            selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
                        cursor.moveToNext();
                    }

                    cursor.moveToFirst();
                }else{
                    selectAllCheckBox.setChecked(false);
                    selectedNumbers.clear();
                    selectedGroupIds.clear();
                }
                // Redraws the rows so their ticks match the rebuilt lists.
                historyAdapterObj.notifyDataSetChanged();
            }
        });

    }
    
    /**
     * On OK, opens SendMessageActivity to create a group from the chosen numbers and group name;
     * on cancel, only a toast is shown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == GET_SELECTED_CONTACT_NUMBER) {
    		if(resultCode == Activity.RESULT_OK) {
        		ArrayList<String> selectednumbers = data.getStringArrayListExtra("selectednumbers");
        		String groupname = data.getStringExtra("groupname");
        		Log.d("MobileDialer", "Selected numbers " + selectednumbers);
        		Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        		// Passed as a String array, the same extra type used when a group row is opened.
        		intent.putExtra("selectednumbers", selectednumbers.toArray(new String[selectednumbers.size()]));
        		intent.putExtra("groupname", groupname);
        		intent.putExtra("create_group", true);
        		startActivity(intent);
        	}
        	else if(resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(),
                        "Selection Canceled", Toast.LENGTH_SHORT).show();
        	}
    	}
    }
    
    void    openPeopleSelection() {
    	Intent intent = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
        intent.putExtra("showgroupname", true);
    	startActivityForResult(intent, GET_SELECTED_CONTACT_NUMBER);
    }

    /**
     * The loader is started before onCreateView, so loadInBackground may run while searchEditText
     * is still null, which it checks for.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        //create loader
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        // Stays registered for the fragment's whole life and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageUpdateReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }
    
    private void hideKeyboard() {
    	InputMethodManager inputManager  = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = (ViewGroup)inflater.inflate(R.layout.ims_history_layout, null);

        searchEditText = (EditText) rootView.findViewById(R.id.searchText);
        searchEditText.addTextChangedListener(new SearchTextWatcher());

        ImageButton create_group_button = (ImageButton)rootView.findViewById(R.id.create_group_button);
        create_group_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    openPeopleSelection();
            }
        });
        
        Button btn = (Button)rootView.findViewById(R.id.take_action);
        btn.setOnClickListener(this);
        
        mHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox =  (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

        selectedNumbers = new ArrayList<>();
        selectedGroupIds = new ArrayList<>();

        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageUpdateReceiver);
    }

    public void onPause() {
    	super.onPause();
    	hideKeyboard();
    }

    /**
     * Row count changed since the last load: restore the scroll, record the count and keep paging.
     * Unchanged: set endReached. Example: the first load of 20 rows differs from 0, so
     * lastRowCount becomes 20; another 20 sets endReached.
     */
    public void updateCursor(Cursor cursor) {
        historyAdapterObj.changeCursor(cursor);
        if (rowCount != lastRowCount) {
            imsHistoryListview.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
            lastRowCount = rowCount;
            pageNumber++;
            endReached=false;
        }
        else{
            endReached=true;
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateCursor(cursor);
    }

    /**
     * Each return to the fragment leaves selection mode and hides the keyboard.
     */
    public void onResume() {
        super.onResume();
        hideSelectionMode();
        hideKeyboard();
    }
    
    /**
     * Clears both selection lists and puts back the normal delete icon on the host activity's
     * delete_ims_log view.
     */
    public void hideSelectionMode() {
    	if(selectionMode) {
    		selectionMode = false;
    		selectedNumbers.clear();
    		selectedGroupIds.clear();
    		mHeader.setVisibility(View.GONE);
    		getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
    		historyAdapterObj.notifyDataSetChanged();
    	}
    }
    
    public void toggleSelectionMode() {
    	if(!selectionMode) {
            // Selection mode starts only when the last load returned rows, and always with
            // select-all unticked.
            if(cursor.getCount() != 0){
                selectionMode = true;
                mHeader.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
                historyAdapterObj.notifyDataSetChanged();
            }
    	}
    	else {
    		hideSelectionMode();
    	}
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new CursorLoaderBase(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // The search text is read from the box on every run; empty text selects the
                    // conversation summaries.
                    if (searchEditText != null) {
                        searchQuery = searchEditText.getText().toString();
                    }
                    if (searchQuery == null || searchQuery.equals("")) {
                        cursor = DialerDatabase.getInstance(getActivity()).getConversationSummaries();
                    }
                    else {
                        //get cursor with current search query                 
                        cursor=DialerDatabase.getInstance(getActivity()).searchMessages(searchQuery);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                if (cursor != null) {
                    // rowCount is set here on the loader thread and compared later by
                    // updateCursor.
                    rowCount = cursor.getCount();
                    watchCursor(cursor, DialerDatabase.messagesUri);
                }

                return cursor;
            }
        };
    }

    /**
     * Drops the cursor from the adapter when the loader is reset.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        historyAdapterObj.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
    	// Joins the selected numbers and group ids into comma-separated strings, for example
    	// numbers a and b become "a,b".
    	if(v.getId() == R.id.take_action) {
    		String numbers = "";
            for(int i=0; i<selectedNumbers.size(); i++)
            {
                if(numbers.length() == 0)
                    numbers = numbers+selectedNumbers.get(i);
                else
                    numbers = numbers+","+selectedNumbers.get(i);
            }

            String groupids = "";
            for(int i=0; i<selectedGroupIds.size(); i++)
            {
                if(groupids.length() == 0)
                    groupids = groupids+selectedGroupIds.get(i);
                else
                    groupids = groupids+","+selectedGroupIds.get(i);
            }

            // With select-all ticked, every message and all group data are cleared instead of
            // deleting only the listed items.
            if(selectAllCheckBox.isChecked()) {
                DialerDatabase.getInstance(getActivity()).clearMessages();
                DialerDatabase.getInstance(getActivity()).clearGroupMessagesData();
            }
            else {
                DialerDatabase.getInstance(getActivity()).deleteMessagesByNumbers(numbers);
                DialerDatabase.getInstance(getActivity()).deleteGroupsByIds(groupids);
            }

            ((IMSFragmentActivity)getActivity()).returnToRoot();
            hideSelectionMode();
    	}
    }

    /**
     * Empty text becomes null. The loader restarts only on a real change: null to null does
     * nothing, while "ab" to "a" or "a" to null restarts it.
     */
    private void updateSearchQuery() {
        String newQuery = searchEditText.getText().toString();
        if (TextUtils.isEmpty(newQuery)) {
            newQuery = null;
        }

        if (searchQuery != null || newQuery != null) {
            if (searchQuery == null || !searchQuery.equals(newQuery)) {
                searchQuery = newQuery;
                LoaderManager.getInstance(ImsMessageHistoryFragment.this).restartLoader(LOADER_ID, null, ImsMessageHistoryFragment.this);
            }
        }
    }

    /**
     * Reloads the picture for the number named in the image_updated extra, overwrites its cache
     * entry and redraws, so rows for that number show the new bitmap.
     */
    private BroadcastReceiver imageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("image_updated")) {
                String number = bundle.getString("image_updated");

                Bitmap bitmap = ProfilePicHelper.loadProfileBitmap(context, number, 96, 96);
                bitmapCache.put(number, bitmap);

                historyAdapterObj.notifyDataSetChanged();
            }
        }
    };

}
