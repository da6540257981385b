package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * Shows the not-connected toast on the confirm activity. It must run on the main thread.
 */
class ConnectionErrorToast implements Runnable{
	final ConfirmTopUpSender.TopUpRequestTask activity;
	ConnectionErrorToast(ConfirmTopUpSender.TopUpRequestTask task){
		activity = task;
	}
	public void run(){
		Toast.makeText(activity.sender.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
