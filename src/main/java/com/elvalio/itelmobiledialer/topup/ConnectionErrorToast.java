/*
 * Runnable that shows the not-connected toast on the main thread, reaching the activity through
 * the task's outer sender.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

class ConnectionErrorToast implements Runnable{
	final ConfirmTopUpSender.TopUpRequestTask task;
	ConnectionErrorToast(ConfirmTopUpSender.TopUpRequestTask task){
		this.task = task;
	}
	public void run(){
		Toast.makeText(task.sender.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
