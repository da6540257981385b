/*
 * Asks the top-up server for the status of the activity's pending top-up ids, off the UI thread.
 * onPreExecute swaps the shared TopUpEngine progress dialog for a cancelable one. doInBackground
 * connects the activity's top-up manager if needed, then writes a type 270 request on its socket;
 * with no pending ids it refreshes the log and closes the dialog instead. A failed connect or
 * write closes the dialog and posts a toast through the activity's handler. The task always
 * returns null.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.OutputStream;
import java.net.Socket;

class CheckTopUpStatusTask extends AsyncTask<String, Void, String> {

    CheckTopUpStatusTask(TopUpLogReportActivity logActivity) {
        activity = logActivity;
    }

    @Override
	protected String doInBackground(String... params) { 
    	// Tries one connect when needed; the second check sends a failed connect to the failure
    	// branch.
    	if (!activity.topUpManager.isConnected()){
    		activity.topUpManager.connect();
    	}
    	if (activity.topUpManager.isConnected()){
            if (activity.pendingTopUpIds.length > 0) {  
            	Socket socket = activity.topUpManager.getSocket();
            	String[] topUpIds = activity.pendingTopUpIds;
            	Log.v("In method", "sendCheckTopupStatusRequest "); 
            	 
            	// Packet 270 carries one 784 parameter per pending top-up id, followed by the login
            	// user as 769.
            	PacketBuilder packetbuilder = new PacketBuilder(270);
            	packetbuilder.writeHeader();  
            	for (int i = 0; i < topUpIds.length; i++) {    
            		packetbuilder.addStringParam(784, topUpIds[i]);    
            	}   
            	
            	packetbuilder.addStringParam(769, TopUpEngine.loginUser);   
            	
            	try { 
            		OutputStream outputstream = socket.getOutputStream();
            		byte[] buffer = PacketBuilder.copyPacket(packetbuilder
            				.getBuffer());
            		// A write failure closes the dialog and tells the user; the task still returns
            		// null either way.
            		outputstream.write(buffer); 
            	} catch (Exception exception) { 
            		exception.printStackTrace();
            		Log.e("Socket closed", "while writing socket closed!!");
            		TopUpEngine.progressDialog.dismiss();
            		// Posted through the handler because doInBackground runs off the UI thread.
            		activity.handler.post(new UpdateFailedToast(this));
            		 
            	}  
            } else { 
            	// Nothing to ask the server, so the stored log is shown again directly.
            	TopUpLogReportActivity.refreshLog(activity);  
            	TopUpEngine.progressDialog.dismiss();  
            } 
            
    	} else { 
    	 
            TopUpEngine.progressDialog.dismiss();    
            activity.handler.post(new UpdateFailedToast(this));      
    	}
    	return null;
    }

    @Override
	protected void onPreExecute() {
        // Closes the dialog TopUpEngine currently holds before replacing it, so that field must
        // already be non-null here.
        TopUpEngine.progressDialog.dismiss();
        TopUpEngine.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.getting_data),
                activity.getString(R.string.please_wait));
        TopUpEngine.progressDialog.setCancelable(true);
    }

    final TopUpLogReportActivity activity;
}
