/*
 * Screen that lists past top-ups under date header rows and shows the balance and registration
 * state. onCreate builds the handler, engine and database references, registers the balance
 * receiver and shows the current static values. onResume loads pending top-up ids, starts
 * CheckTopUpStatusTask and listens for the status broadcast, which writes each returned status to
 * the database and refreshes the list. Receivers and background work change views only by posting
 * Runnables to the main-thread handler, and the progress dialog is TopUpEngine's static field,
 * which ConfirmTopUpSender also replaces.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;
import app.database.DialerDatabase;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends Activity{
    ListView topUpHistoryList;
    TopUpEngine topUpManager;
    DialerDatabase database;
    Handler handler;
    String[] pendingTopUpIds;

    /**
     * Handles the new-top-up and cancel buttons by view id; any other id does nothing.
     */
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.new_topup:
                // Connecting can block, so it runs in an AsyncTask; MobileTopUpActivity is started
                // only once the engine reports a connection, otherwise the shared dialog is closed
                // and a ConnectionClosedToast is posted to the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        // Connecting to server
                        if(!topUpManager.isConnected()){
                            topUpManager.connect();
                        }
                        if(topUpManager.isConnected()) {
                            Intent intent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                            startActivity(intent);
                        }else{
                            TopUpEngine.progressDialog.dismiss();
                            handler.post(new ConnectionClosedToast(TopUpLogReportActivity.this));
                        }
                        return null;
                    }
                }.execute();
                break;
            case R.id.cancel_topup:
                finish();
                break;
        }
    }

    /**
     * Kept in the row view's tag so reused views skip the child lookups; viewType records which
     * layout the cached views came from.
     */
    static class ViewHolder{
        int viewType;
        TextView nameText, timeText, durationText, numberText;
        ImageView typeIcon, contactImage;
    }

    /**
     * Adapter over the top-up log cursor that mixes date header rows with entry rows; view type 0
     * is an entry, any other type is a header.
     */
    class TopUpLogAdapter extends DateGroupedCursorAdapter{
        public TopUpLogAdapter(Cursor c, String groupByColumnName){
            super(c, groupByColumnName);
        }
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int typeView = getItemViewType(position);
            String name;
            int cursorCount = cursor.getCount();

            // With an empty cursor nothing is bound and convertView is returned as passed in.
            if (cursorCount > 0) {
                if (typeView == 0) {

                    if (null == convertView) {

                        convertView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                        holder = new ViewHolder();
                        holder.viewType = typeView;

                        holder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                        holder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
                        holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        holder.durationText = (TextView) convertView.findViewById(R.id.pcl_duration);

                        convertView.setTag(holder);
                    } else {

                        holder = (ViewHolder) convertView.getTag();
                        // A reused view whose holder was built for the other type has its fields
                        // looked up again before use.
                        if(holder.viewType != typeView){
                            holder.viewType = typeView;
                            holder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
                            holder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
                            holder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
                            holder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
                            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                            holder.durationText = (TextView) convertView.findViewById(R.id.pcl_duration);
                        }
                    }

                    // skip the header rows that precede this list position
                    cursor.moveToPosition(position - rowPositions.get(position));

                    // Columns come from the row moved to above: list position 5 with a
                    // rowPositions value of 2 reads cursor row 3.
                    final String number = cursor.getString(cursor.getColumnIndex("number"));
                    final String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    final int status = cursor.getInt(cursor.getColumnIndex("status"));

                    long dt = cursor.getLong(cursor.getColumnIndex("date"));
                    name = ContactUtils.getContactName(TopUpLogReportActivity.this, number);
                    // A non-empty contact name goes on the first line with the number under it;
                    // otherwise the number moves up and the second line shows the unknown label.
                    if (name != null && !name.equals("")){
                        holder.nameText.setText(name);
                        holder.numberText.setText(number);
                    } else {
                        holder.nameText.setText(number);
                        holder.numberText.setText(getString(R.string.unknown));
                    }

                    // The stored value is read as epoch milliseconds, and only a short time of day
                    // is shown.
                    holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dt)));

                    // Status 1 shows the success icon, 0 the failure icon, and any other value the
                    // pending icon.
                    if(status == 1){
                        holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                    } else if(status == 0){
                        holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                    } else{
                        holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                    }

                    Uri personPhotoUri = ContactUtils.getContactPhotoUri(TopUpLogReportActivity.this, number);
                    if (personPhotoUri == null) {
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    } else {
                        holder.contactImage.setImageURI(personPhotoUri);
                    }

                    // The amount goes in the view named for duration, directly after the amount
                    // label string.
                    holder.durationText.setText(getString(R.string.amount) + amount);
                } else { // group date headers


                    if (null == convertView) {

                        convertView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                        holder = new ViewHolder();
                        holder.viewType = typeView;
                        holder.timeText = (TextView) convertView.findViewById(R.id.pcl_header);
                        convertView.setTag(holder);

                    } else {

                        holder = (ViewHolder) convertView.getTag();
                        if(holder.viewType !=typeView ){
                            holder.viewType = typeView;
                            holder.timeText = (TextView) convertView.findViewById(R.id.pcl_header);
                        }

                    }
                    // Header rows take their text from dateLabels at the same list position, not
                    // from the cursor.
                    holder.timeText.setText(dateLabels.get(position));
                }
            }
            return convertView;
    	}
    }
    
    /**
     * Registered in onResume and unregistered in onPause, so status results update the list only
     * while the screen is resumed.
     */
    private BroadcastReceiver checkStatusReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")){
				// Ids arrive as strings and are parsed to int for the database update; a
				// non-numeric value throws before refreshLog is reached.
				for(int i=0; i<topUpManager.statusList.size(); i++){
					int id = Integer.parseInt(topUpManager.statusList.get(i).topUpId);
					int status = Integer.parseInt(topUpManager.statusList.get(i).statusId);
					database.updateTopupStatus(id, status);
				}
				// The list is refreshed only after every status is written, and the shared dialog
				// is closed last.
				refreshLog(TopUpLogReportActivity.this);
				TopUpEngine.progressDialog.dismiss();
			}
		}
	};
    
    /**
     * Listens on the local dialpad filter; if an update carries both keys, only the balance is
     * handled.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver () {	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle replyBundle = intent.getExtras();
	
			if (replyBundle != null) {			
				if(replyBundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
					showBalance(replyBundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				else if(replyBundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
					updateRegistrationStatus(replyBundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
    };
    
    /**
     * Posts the change to the handler so the TextView is updated on the main thread whichever
     * thread calls this.
     */
    public void showBalance(String info) {
    	handler.post(new InfoTextSetter(this,info));
    }
    
    /**
     * Maps the flag to the active or inactive drawable and posts the change the same way.
     */
    public void updateRegistrationStatus(boolean registered){
    	int imageResource = registered ? R.drawable.active: R.drawable.inactive;			    	
    	handler.post(new RegistrationImageSetter(this,imageResource));
    }
    /**
     * Queues AdapterSetter on the given activity's handler, so it runs on the main thread after
     * any view updates already posted.
     */
    static void refreshLog(TopUpLogReportActivity logActivity){
    	logActivity.handler.post(new AdapterSetter(logActivity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtu_log);

        topUpManager = TopUpEngine.getInstance(this);
        database = DialerDatabase.getInstance(TopUpLogReportActivity.this);
        // The handler must exist before the posts below; it is created here on the main thread, so
        // its Runnables run there.
        handler = new Handler();
        topUpHistoryList =(ListView) this.findViewById(R.id.topup_history);

        // This receiver lasts from onCreate to onDestroy, unlike the status receiver, which
        // follows onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Starting values come from static fields; later changes arrive through balanceReceiver.
        String balText = ITelMobileDialerGUI.balance;
        handler.post(new InfoTextSetter(this,balText));

        int statusImage = SIPProvider.registered ? R.drawable.active: R.drawable.inactive;
        handler.post(new RegistrationImageSetter(this,statusImage));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(checkStatusReceiver);
        super.onPause();
    }

    @Override
    protected void onResume(){
        // Pending ids are loaded before the status task is created, so the field is already
        // current when the task, which is handed this activity, starts.
        pendingTopUpIds = database.getPendingTopupIds();
        new CheckTopUpStatusTask(TopUpLogReportActivity.this).execute("");
        IntentFilter intf = new IntentFilter();
        intf.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        registerReceiver(checkStatusReceiver, intf);

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Closes the shared dialog so it does not stay up after going back from this screen.
        TopUpEngine.progressDialog.dismiss();
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
