/*
 * Sends the confirmed top-up request when a view is clicked, doing the socket work in an AsyncTask
 * off the main thread. onPreExecute puts up the progress dialog held in TopUpEngine's static
 * field. doInBackground connects through the activity's TopUpEngine if needed, encodes the request
 * with PacketBuilder and writes it to the engine's socket. If the connect or the write fails, the
 * dialog is dismissed and a ConnectionErrorToast is posted to the activity's handler, so the toast
 * is shown on the main thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.OutputStream;
import java.net.Socket;

class ConfirmTopUpSender implements View.OnClickListener{
	final ConfirmTopUpActivity activity;
	ConfirmTopUpSender(ConfirmTopUpActivity confirmActivity){
		activity = confirmActivity;
	}
	public void onClick(View view){
		// Each click starts a new task; doInBackground does not read the string argument.
		new TopUpRequestTask().execute("");
	}

	/**
	 * Connects if needed, then writes packet type 269 carrying the operator id (802), the mobile
	 * number (773) and the amount (774).
	 */
	class TopUpRequestTask extends AsyncTask<String, String, Object> {
		/**
		 * Gives ConnectionErrorToast a path from the task to the activity through the outer
		 * sender.
		 */
		final ConfirmTopUpSender sender = ConfirmTopUpSender.this;

		@Override
		protected Object doInBackground(String... params) {
			if(!activity.topUpEngine.isConnected()){
				activity.topUpEngine.connect();
			}
			// connect() may fail, so the connection is checked again rather than assumed.
			if(activity.topUpEngine.isConnected()){

				Socket socket = activity.topUpEngine.getSocket();
				int opid = activity.topUpEngine.operatorData.operators.get(activity.operatorIndex).getId();
				String mobileNumber = activity.mobileNumber;
				String amount = activity.topUpEngine.amountData.topUpAmount;

				Log.v("In method", "sendDialerTopupRequest ");

				PacketBuilder builder = new PacketBuilder( 269 );
				builder.writeHeader();
				builder.addIntParam( 802, opid );
				builder.addStringParam( 773, mobileNumber );
				builder.addStringParam( 774, amount );

				try{

					OutputStream outputStream = null;

					outputStream = socket.getOutputStream();

					// copyPacket trims the 8192-byte buffer to the length stored in bytes 2 and 3,
					// so only the encoded bytes are written.
					outputStream.write(PacketBuilder.copyPacket( builder.getBuffer() ) );

				}catch(Exception e){
					// A write failure closes the dialog and tells the user, with no retry.
					e.printStackTrace();
					Log.e("Socket closed", "while writing socket closed!!");    								
					TopUpEngine.progressDialog.dismiss();
					activity.handler.post(new ConnectionErrorToast(this));
				}

			}else{

				TopUpEngine.progressDialog.dismiss();
				activity.handler.post(new ConnectionErrorToast(this));
			}
			return null;
		}

		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before doInBackground; the dialog already in the shared field
			// is dismissed before it is replaced, so only one is on screen.
			TopUpEngine.progressDialog.dismiss();
			TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
			TopUpEngine.progressDialog.setCancelable(true);
		}
	}
}
