/*
 * Sends a top-up amount request for the chosen operator and service over the top-up engine's
 * socket when the form is confirmed. onClick first requires valid fields and loaded operator data,
 * then starts an AsyncTask. onPreExecute swaps the shared static progress dialog for a new
 * cancelable one. doInBackground connects if needed, resolves the operator and service ids from
 * the spinners, builds a packet with amount, operator id and service id, and writes it. If
 * connecting or writing fails, it dismisses the dialog and posts a not-connected toast through the
 * activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.OutputStream;
import java.net.Socket;

class AmountRequestClickListener implements View.OnClickListener {

    /**
     * Activity whose fields, spinners, engine and handler are read on both the UI and background
     * threads.
     */
    final MobileTopUpActivity activity;

    AmountRequestClickListener(MobileTopUpActivity topUpActivity) { activity = topUpActivity; }

    @Override
    public void onClick(View arg0) {
        if(activity.validateFields()){
            // Checked before the task starts because the background code indexes operatorData
            // without a null check.
            if (activity.topUpEngine.operatorData == null) {
                Toast.makeText(activity, "Operator data is not loaded. Please press Back and select a country...", Toast.LENGTH_SHORT).show();
                return;
            }
            new AsyncTask<String, Long, String>() {
                @Override
                protected String doInBackground(String... s) {
                    // connect() may not succeed, so the connection state is tested again below
                    // instead of being assumed.
                    if (!activity.topUpEngine.isConnected()) {
                        activity.topUpEngine.connect();
                    }
                    if (activity.topUpEngine.isConnected()) {
                        // The loop finds the selected operator's position by comparing names. That
                        // one position then indexes both operators and operatorServices, so the
                        // two lists must line up by position. For example, if the spinner shows
                        // the third name, i becomes 2, giving operators.get(2) and the service
                        // list operatorServices.get(2).
                        int i=0;
                        for (TopUpOption operator : activity.topUpEngine.operatorData.operators) {
                            if (operator.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
                                break;
                            }
                            i++;
                        }
                        Socket s1 = activity.topUpEngine.getSocket();
                        String amount = activity.amountView.getText().toString();
                        int operatorId = activity.topUpEngine.operatorData.operators.get(i).getId();
                        int serviceId = activity.topUpEngine.operatorData.operatorServices.get(i).get(activity.serviceSpinner.getSelectedItemPosition()).getId();
                        Log.v("In method", "sendTopupAmountRequest ");
                        // The header is written before any parameters, so the parameters follow it
                        // in the buffer.
                        PacketBuilder hdr = new PacketBuilder(268);
                        hdr.writeHeader();
                        hdr.addStringParam(774, amount);
                        hdr.addIntParam(802, operatorId);
                        hdr.addIntParam(803, serviceId);
                        try {
                            OutputStream out = s1.getOutputStream();
                            out.write(PacketBuilder.copyPacket(hdr.getBuffer()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("Socket closed", "while writing socket closed!!");
                            // doInBackground runs off the UI thread, so the toast is posted
                            // through the activity's handler rather than shown directly.
                            TopUpEngine.progressDialog.dismiss();
                            activity.handler.post(new AmountNotConnectedToast(activity));
                        }
                    } else {
                        TopUpEngine.progressDialog.dismiss();
                        activity.handler.post(new AmountNotConnectedToast(activity));
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    // The old dialog is dismissed before the static reference is replaced;
                    // otherwise it would stay on screen with nothing left to dismiss it.
                    TopUpEngine.progressDialog.dismiss();
                    TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                    TopUpEngine.progressDialog.setCancelable(true);
                }
            }.execute("");
        }
    }

}
