/*
 * On a phonebook button press, clears the mobile number field and has ContactWrapper ask for
 * contact permission with request code 12321.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactWrapper;

class PhonebookClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    PhonebookClickListener(MobileTopUpActivity topUpActivity) {
        activity = topUpActivity;
    }
    @Override
    public void onClick(View arg0) {
        activity.mobileNumberView.setText("");
        ContactWrapper.getInstance().requestContactPermission(activity, 12321);
    }
}
