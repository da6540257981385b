/*
 * Dials the tapped row's number through VoipCallsFragment.dialNumber.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class VoipCallClickListener implements View.OnClickListener {
    final VoipCallsFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallsFragment.ViewHolder holder;

    VoipCallClickListener(VoipCallsFragment.CallLogAdapter adapter, String number, VoipCallsFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A stored number equal to "unknown" in any case is replaced by whatever the row's name
        // text currently shows.
        if (number.equalsIgnoreCase("unknown")) {
            VoipCallsFragment.dialNumber(adapter.fragment, holder.nameText.getText().toString());
        } else {
            VoipCallsFragment.dialNumber(adapter.fragment, number);
        }
    }
}
