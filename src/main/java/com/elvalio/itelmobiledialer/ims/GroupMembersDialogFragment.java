/*
 * Shows a dialog that lists the members of a group, given as phone numbers in the fragment
 * arguments, with each member's name, presence, status note and photo. onCreate reads the
 * arguments and starts a loader whose background query fetches subscriber rows for those numbers.
 * onLoadFinished swaps the resulting cursor into a CursorAdapter that builds and binds the rows.
 * The ImageLoader is created in onCreateView, paused while the list scrolls, flushed on pause and
 * closed on destroy. Row buttons either broadcast a dialer command through LocalBroadcastManager
 * or open the contacts insert-or-edit screen, then dismiss the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.DialerDatabase;
import app.misc.util.MiscUtils;
import androidx.loader.app.LoaderManager;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class GroupMembersDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Static, so it is shared by every instance of the dialog. markHighlighted adds numbers here,
	 * and bindView removes each one the first time that number's row is bound.
	 */
	private static HashSet<String> highlightedNumbers = new HashSet<String>();
	private DialerDatabase contactStore;
	private ArrayList<String> numbers;
	private String groupName;
	private GroupMembersAdapter membersAdapter;
	private ImageLoader imageLoader;
	private Bitmap placeholderBitmap;
	private String groupId;
	private boolean canRemoveMembers;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Dialog_No_Border);
		setCancelable(true);
		contactStore=DialerDatabase.getInstance(getActivity());
		// The arguments must hold a string array under numbersArray, because Arrays.asList throws
		// on a null array. It is copied into an ArrayList that the loader later turns back into an
		// array.
		numbers=new ArrayList<String>(Arrays.asList(getArguments().getStringArray("numbersArray")));
		groupName=getArguments().getString("groupname");
		groupId=getArguments().getString("groupid");
		// Remove buttons are allowed only when both lookups return exactly 1. Otherwise bindView
		// hides them in every row.
		canRemoveMembers=(DialerDatabase.getInstance(getActivity()).getGroupCreator(groupId) == 1) && (DialerDatabase.getInstance(getActivity()).getGroupMemberCount(groupId) == 1);
		// Decoded before onCreateView runs, because onCreateView hands it to the image loader as
		// the loading image.
		placeholderBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
		
		// The results arrive in onLoadFinished, which swaps them into the adapter that
		// onCreateView builds.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.ims_group_members_dialog_fragment,container,false);
		
		TextView groupNameTextView=(TextView) v.findViewById(R.id.textViewGroupname);
		groupNameTextView.setText(groupName);
		// With a single member the group-name header is hidden.
		if(numbers.size()==1)
			groupNameTextView.setVisibility(View.GONE);
		
		ListView membersListView=(ListView) v.findViewById(R.id.listViewContacts);
		// The adapter starts with no cursor, so the list stays empty until the loader delivers
		// rows.
		membersListView.setAdapter(membersAdapter=new GroupMembersAdapter(null));
		membersListView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) 
			{
				// Flinging and touch scrolling both pause image work. Any other state, such as
				// idle, resumes it.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					imageLoader.setPauseWork(true);
				else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					imageLoader.setPauseWork(true);
				else
					imageLoader.setPauseWork(false);
			}
			
			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {}
		});
		
		// The scroll listener above reads imageLoader only once scrolling starts, and by then this
		// assignment has already run.
		ImageCache.CacheParams imageCache=new ImageCache.CacheParams(getActivity(),"propicthumbs");
		imageLoader=new ImageLoader(getActivity(), 96);
		imageLoader.setLoadingImage(placeholderBitmap);
		imageLoader.addImageCache(getFragmentManager(), imageCache);
		imageLoader.setImageFadeIn(true);
		
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		imageLoader.closeCache();
	}
	
	public void setMembersCursor(Cursor cursor)
	{
		membersAdapter.swapCursor(cursor);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Image work is unpaused before the early-exit flag is set, so waiting tasks can run and
		// quit. onResume clears that flag again.
		imageLoader.setPauseWork(false);
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Rebinding every visible row restarts the image loads that were cut short in onPause.
		membersAdapter.notifyDataSetChanged();
		imageLoader.setExitTasksEarly(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle args)
	{
		return new CursorLoaderBase(getActivity())
		{
			@Override
			public Object loadInBackground()
			{
				Cursor subscriberCursor=null;
				try
				{
					// If the query throws SQLException, the stack trace is printed and null is
					// returned. onLoadFinished then swaps in null, which leaves the list empty.
					subscriberCursor=contactStore.getSubscribersWithExtras(numbers.toArray(new String[numbers.size()]));
				}
				catch(SQLException sqlException)
				{
					sqlException.printStackTrace();
				}
				
				if(subscriberCursor != null)
				{
					// touch the count so the cursor is filled on the loader thread
					subscriberCursor.getCount();
					watchCursor(subscriberCursor, DialerDatabase.subscriberUri);
				}
				return subscriberCursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,Cursor data)
	{
		setMembersCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference to the cursor when the loader resets it.
		membersAdapter.swapCursor(null);
	}
	
	private class GroupMembersAdapter extends CursorAdapter
	{
		/**
		 * The cursor argument is not used. Rows appear only after swapCursor is given a cursor.
		 */
		public GroupMembersAdapter(Cursor c)
		{
			// Passes a null cursor with autoRequery false. Rows are supplied only through
			// swapCursor.
			super(GroupMembersDialogFragment.this.getActivity(),null,false);
		}

		@Override
		public void bindView(View view,Context context,final Cursor cursor)
		{
			// The holder is attached in newView, so every view bound here must come from newView.
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// The subscriber query must return columns named number, name, presencestate and
			// presencenote. getColumnIndex returns -1 for a missing column.
			final String number=cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int state=cursor.getInt(cursor.getColumnIndex("presencestate"));
			String note=cursor.getString(cursor.getColumnIndex("presencenote"));
			
			
			// A missing name, an empty name, or a name equal to the number shows the number and
			// offers the add-to-contact button. For example, a name of "5551234" on number
			// "5551234" shows the number with the button visible.
			if(name == null || name.equals("") || name.equals(number))
			{
				holder.nameView.setText(number);
				holder.addToContactButton.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.nameView.setText(name);
				holder.addToContactButton.setVisibility(View.GONE);
			}
			
			holder.statusView.setText(SmileyParser.addSmileys(context, note));
			
			// Presence codes map as 1 to online, 3 to away and 2 to busy. Any other value,
			// including 0, shows offline.
			if(state == 1)
				holder.presenceIcon.setImageResource(android.R.drawable.presence_online);
			else if(state==3)
				holder.presenceIcon.setImageResource(android.R.drawable.presence_away);
			else if(state==2)
				holder.presenceIcon.setImageResource(android.R.drawable.presence_busy);
			else
				holder.presenceIcon.setImageResource(android.R.drawable.presence_offline);
			
			// A highlight is consumed once. Later binds of the same number, in this instance or
			// any other, load the image with false.
			if(highlightedNumbers.contains(number))
			{
				imageLoader.loadImage(number, holder.photo, true);
				highlightedNumbers.remove(number);
			}
			else
				imageLoader.loadImage(number, holder.photo, false);
			
            if (cursor.getCount() == 1)
                holder.removeButton.setVisibility(View.GONE);
            else
                holder.removeButton.setVisibility(View.VISIBLE);
			
			// Views are recycled, so every bind replaces the listeners. That way each click uses
			// the number of the row it is currently showing.
			holder.callButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					broadcastDialerCommand("startcall", number);
					dismiss();
				}
			});
			
			holder.addToContactButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openAddToContact(number);
					dismiss();
				}
			});

            // This overrides the single-row check above. The remove button stays visible only when
            // the cursor has more than one row and canRemoveMembers is true.
            if(!canRemoveMembers){
                holder.removeButton.setVisibility(View.GONE);
            }
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sends the group id and the member number together as one string array under
					// the removegroupmember key.
					broadcastDialerCommand("removegroupmember", new String[] {groupId, number});
					dismiss();
				}
			});
		}

		@Override
		public View newView(Context context,Cursor cursor,ViewGroup parent)
		{
			View view = LayoutInflater.from(GroupMembersDialogFragment.this.getActivity()).inflate(R.layout.ims_group_members_options_row,parent,false);
			
			ViewHolder holder=new ViewHolder();
			holder.nameView=(TextView) view.findViewById(R.id.textViewContactName);
			holder.presenceIcon=(ImageView) view.findViewById(R.id.state);
			holder.statusView=(TextView) view.findViewById(R.id.textViewContactStatus);
			holder.photo=(ImageView) view.findViewById(R.id.imageViewContactImage);
			holder.callButton=(ImageButton) view.findViewById(R.id.imageButtonCall);
			holder.addToContactButton=(ImageButton) view.findViewById(R.id.imageButtonAddToContact);
			holder.removeButton=(ImageButton) view.findViewById(R.id.imageButtonRemove);
			view.setTag(holder);
			
			return view;
		}
	}
	
	private void broadcastDialerCommand(String commandString, String[] args)
	{
		// Both overloads send on this same action. This one carries a string array under the
		// command key, while the other builds its intent through MiscUtils.buildIntent with a
		// single string.
		Intent commandIntent=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		commandIntent.putExtra(commandString, args);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(commandIntent);
	}
	
	private void broadcastDialerCommand(String commandString,String arg)
	{
		Intent commandIntent=MiscUtils.buildIntent("com.elvalio.itelmobiledialer.dialerguiintent", commandString, arg);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(commandIntent);
	}
	
	private void openAddToContact(String number)
	{
		// ACTION_INSERT_OR_EDIT with the contact item type lets the user add the number to an
		// existing contact or to a new one, with the phone field prefilled.
		Intent addToContactIntent=new Intent(Intent.ACTION_INSERT_OR_EDIT);
		addToContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		addToContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(addToContactIntent);
	}
	
	/**
	 * Static, so a number marked here affects the next bind of that number in whichever dialog
	 * instance binds it.
	 */
	public static void markHighlighted(String number)
	{
		highlightedNumbers.add(number);
	}
	
	/**
	 * newView fills these fields and stores the holder as the view's tag, and bindView reads them
	 * back from that tag.
	 */
	private static class ViewHolder
	{
		TextView nameView;
		TextView statusView;
		ImageView presenceIcon;
		ImageView photo;
		ImageButton callButton;
		ImageButton addToContactButton;
		ImageButton removeButton;
	}
}
