/*
 * Handles the back button of a two-step form: on step 1 it restores the step 0 layout and
 * re-enables country choice, and on any other step it closes the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

class BackButtonClickListener implements View.OnClickListener {

    final MobileTopUpActivity activity;

    BackButtonClickListener(MobileTopUpActivity topUpActivity) { activity = topUpActivity; }

    @Override
    public void onClick(View arg0) {
        if(activity.formStep == 1){
            activity.nextButton.setVisibility(View.VISIBLE);
            activity.continueButton.setVisibility(View.GONE);
            activity.lowerLayout.setVisibility(View.GONE);
            activity.countrySpinner.setEnabled(true);
            // Resetting formStep to 0 makes the next press finish the activity.
            activity.formStep = 0;
        }else {
            activity.finish();
        }
    }
}
