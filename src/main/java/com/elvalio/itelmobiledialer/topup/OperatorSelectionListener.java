/*
 * Reloads the service choices whenever an operator is picked, passing populateServices the
 * spinner's selected item as text rather than the position argument; clearing the selection does
 * nothing.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

class OperatorSelectionListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSelectionListener(MobileTopUpActivity topUpActivity) {
        activity = topUpActivity;
    }
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
        MobileTopUpActivity.populateServices(activity, activity.operatorSpinner.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }
}
