/*
 * Click listener that hands a view click to the confirm activity's back handling, so it acts like
 * the back button.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

class ConfirmBackClickListener implements View.OnClickListener{
	final ConfirmTopUpActivity activity;
	ConfirmBackClickListener(ConfirmTopUpActivity confirmActivity){
		activity = confirmActivity;
	}
	public void onClick(View view){
		activity.onBackPressed();
	}
}
