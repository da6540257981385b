package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class CallLogClickListener2 implements View.OnClickListener {
    final CallLogFragment3.CallLogAdapter adapter;
    final String number;
    final CallLogFragment3.ViewHolder holder;

    CallLogClickListener2(CallLogFragment3.CallLogAdapter adapter, String number, CallLogFragment3.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A stored number equal to "unknown", ignoring case, dials whatever text the name line
        // currently shows instead.
        if (number.equalsIgnoreCase("unknown")) {
            CallLogFragment3.dialNumber(adapter.fragment, holder.nameText.getText().toString());
        } else {
            CallLogFragment3.dialNumber(adapter.fragment, number);
        }
    }
}
