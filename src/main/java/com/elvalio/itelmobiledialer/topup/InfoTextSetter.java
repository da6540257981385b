/*
 * Runnable that sets the info TextView's text; posting it to a handler lets other code update that
 * view on the main thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

class InfoTextSetter implements Runnable {
	final TopUpLogReportActivity activity;
	final CharSequence text;
	InfoTextSetter(TopUpLogReportActivity logActivity, CharSequence status){
		activity = logActivity;
		text = status;
	}
	public void run(){
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}
}
