/*
 * Requests the operator list for the country selected in the spinner. onClick requires loaded
 * country data, moves the form to step 1 and swaps the next button for the continue button. It
 * then starts an AsyncTask that connects if needed and sends a packet. The packet carries an MD5
 * hex string of the country data's password joined with the static login user and secret, plus the
 * chosen country's id. Connection or write failures dismiss the shared progress dialog and post a
 * not-connected toast via the handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class OperatorListClickListener implements View.OnClickListener {
		final MobileTopUpActivity activity;
		
		OperatorListClickListener(MobileTopUpActivity topUpActivity) {
			activity = topUpActivity;
		}
		@Override
		public void onClick(View arg0) {
			// An empty list is rejected too, because the spinner position is later used as an
			// index into countries.
			if (activity.topUpEngine.countryData == null || activity.topUpEngine.countryData.countries.size() == 0) {
				Toast.makeText(activity, "Country data is not loaded. Please restart the activity...", Toast.LENGTH_SHORT).show();
				return;
			}
			activity.formStep = 1;
			activity.operatorSpinner.requestFocus();
			activity.nextButton.setVisibility(View.GONE);
			activity.continueButton.setVisibility(View.VISIBLE);
			activity.lowerLayout.setVisibility(View.VISIBLE);

			new AsyncTask<String, Long, String>() {
				@Override
				protected String doInBackground(String... params) {
					int index;
					Socket s;

					if (!activity.topUpEngine.isConnected()) {
						activity.topUpEngine.connect();
					}

					if (activity.topUpEngine.isConnected()) {
						s = activity.topUpEngine.getSocket();
						String password = activity.topUpEngine.countryData.password;
						// The hash covers this exact concatenation order, so reordering the parts
						// produces a different digest.
						String tmp = password + TopUpEngine.loginUser + TopUpEngine.loginSecret;

						// What is sent is the country's id, not its spinner position.
						index = activity.topUpEngine.countryData.countries.get(activity.countrySpinner.getSelectedItemPosition()).getId();
						Log.v("In method", "sendTopupOperatorListRequest ");
						PacketBuilder hdr = new PacketBuilder(267);
						hdr.writeHeader();
						String passMD5Hash = null;
						MessageDigest md;
						try {
							md = MessageDigest.getInstance("MD5");
							md.update(tmp.getBytes());
							// Signum 1 makes the digest read as a positive number, so the hex
							// string has no minus sign.
							BigInteger bigInt = new BigInteger(1,md.digest());
							passMD5Hash = bigInt.toString(16);
							// toString(16) drops leading zeros. A digest whose first byte is 0x0a
							// gives 31 hex characters, and one "0" is prepended to reach 32.
							while(passMD5Hash.length() < 32){
								passMD5Hash = "0"+passMD5Hash;
							}

						} catch (NoSuchAlgorithmException e1) {
							e1.printStackTrace();
						}
						hdr.addStringParam(770, passMD5Hash);
						hdr.addIntParam(799, index);
						try {
							OutputStream out = s.getOutputStream();
							out.write(PacketBuilder.copyPacket(hdr.getBuffer()));
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("Socket closed", "while writing socket closed!!");
							TopUpEngine.progressDialog.dismiss();
							activity.handler.post(new OperatorNotConnectedToast(activity));
						}
					} else {
						TopUpEngine.progressDialog.dismiss();
						activity.handler.post(new OperatorNotConnectedToast(activity));
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					TopUpEngine.progressDialog.dismiss();
					TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
					TopUpEngine.progressDialog.setCancelable(true);
				}
			}.execute("");
			// This runs on the UI thread right after execute(), so the country is locked before
			// the request is written.
			activity.countrySpinner.setEnabled(false);
		}
}
