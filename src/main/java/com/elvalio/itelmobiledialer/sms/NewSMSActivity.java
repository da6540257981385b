/*
 * Composes a new SMS. The user builds a recipient list by typing numbers or picking a contact,
 * then sends the numbers and body as a local broadcast to the dialer GUI intent and the screen
 * finishes. The add_contact button passes its view id as the request code, and onActivityResult
 * reuses that code as the dialog id when a picked contact has several numbers. The recipients list
 * and the rows in numbersContainer are kept in the same order. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, pushes balance text and registration state into
 * the header through Runnables posted to the Handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends Activity {

    /**
     * Holds the number being typed. addRecipient clears it, and on send any text left in it
     * becomes one more recipient.
     */
    private EditText recipientInput;
    private TextView messageBody;
    /**
     * Created in onCreate, so the updater Runnables posted to it run on the thread that created
     * the activity.
     */
    private Handler handler;
    /**
     * Holds one inflated row per entry in recipients, in the same order, so a recipient's index is
     * also its row's child index.
     */
    private LinearLayout numbersContainer;
    private ArrayList<Recipient> recipients;
    /**
     * Sized 3 in onCreate but replaced on send with an array exactly as long as recipients.
     */
    private String[] recipientNumbers;
    /**
     * Survives recreation through the saved state, so a rebuilt number-picker dialog still has its
     * entries.
     */
    private List<String> phoneList = new LinkedList<String>();
    private String contactName;

    /**
     * Listens on the dialpad filter. If an intent carries both extras, only the balance is
     * applied.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance") == true) {
                    NewSMSActivity.this.showInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image") == true) {
                    NewSMSActivity.this.updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };


    /**
     * The layout must be set before the findViewById calls. The initial balance and status are
     * posted rather than set directly, so they go through the same updaters as later broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.sms_new_sms_layout_inaani);

        recipientInput = (EditText) findViewById(R.id.recipient_number);
        messageBody = (EditText) findViewById(R.id.message_body);

        recipientNumbers = new String[3];

        Bundle extras = getIntent().getExtras();
        // Here "to1" is read as a single string to prefill the input, while the outgoing broadcast
        // uses "to1" for a String array.
        if (extras != null && extras.containsKey("to1") == true) {
            String destination = extras.getString("to1");
            recipientInput.setText(destination);
        }

        // phoneList is restored in onCreate, so it is already in place when the framework later
        // rebuilds a managed dialog through onCreateDialog.
        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
            contactName = savedInstanceState.getString("name");
        }

        recipients = new ArrayList<Recipient>();
        numbersContainer = (LinearLayout) findViewById(R.id.numbers);
        // Clears any rows the layout declares, because recipients starts empty and the two must
        // stay index-aligned.
        numbersContainer.removeAllViews();

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        String balance = ITelMobileDialerGUI.balance;
        handler.post(new NewSmsInfoUpdater(this, balance));

        int res = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new NewSmsStatusUpdater(this, res));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", contactName);
        outState.putSerializable("phoneList", (Serializable) phoneList);
    }

    /**
     * Appends the recipient, labels the row with its name, or with its number when the name is
     * empty, and clears the input. The remove button is tagged with the recipient object itself
     * rather than an index, because indexes shift as rows go.
     */
    public void addRecipient(Recipient recipient) {
        LinearLayout itemLayout = (LinearLayout) View.inflate(this, R.layout.sms_number_item_inaani, null);

        recipients.add(recipient);
        TextView numberView = (TextView) itemLayout.findViewById(R.id.number);

        if (recipient.name.equals("")) {
            numberView.setText(recipient.number);
        } else {
            numberView.setText(recipient.name);
        }

        recipientInput.setText("");

        if (recipients.size() > 0) {
            numbersContainer.setVisibility(View.VISIBLE);
        }

        Button removeButton = (Button) itemLayout.findViewById(R.id.remove_button);
        removeButton.setTag(recipients.get(recipients.size() - 1));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // indexOf is looked up fresh on each click. For example, with A, B, C, removing A
                // makes indexOf(B) 0, which matches B's row now at child 0. Recipient does not
                // override equals, so two entries with the same number stay distinct.
                int index = recipients.indexOf(view.getTag());
                numbersContainer.removeViewAt(index);
                recipients.remove(index);

                // When the last recipient goes, the container is hidden again.
                if (recipients.size() == 0) {
                    numbersContainer.setVisibility(View.GONE);
                    numbersContainer.removeAllViews();
                }
            }
        });

        numbersContainer.addView(itemLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                // The first entry is the contact's name, the others are its numbers.
                phoneList = ContactWrapper.getInstance().getContactNames(this, data.getData());
                int listSize = phoneList.size();
                if (listSize < 2) {
                    Toast.makeText(NewSMSActivity.this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                } else if (listSize == 2) {
                    String contactName = ContactUtils.getContactName(getApplicationContext(), phoneList.get(1));
                    // The name is looked up with the raw number, but the stored number keeps
                    // digits only, so "+1 (555) 010-0" becomes "15550100".
                    addRecipient(new Recipient(contactName == null ? "" : contactName, phoneList.get(1).replaceAll("\\D", "")));
                } else {
                    // Removing first makes showDialog call onCreateDialog again, so the dialog is
                    // built from the current phoneList instead of a cached one.
                    this.removeDialog(requestCode);
                    this.showDialog(requestCode);
                }

                break;
        }
    }

    /**
     * Dispatches on the clicked view's id.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.add_contact:
                // With an empty input, contact picking starts and the view id becomes the request
                // code. Otherwise the typed number is added as typed, without stripping
                // non-digits.
                if (recipientInput.getText().toString().equals(""))
                    ContactWrapper.getInstance().requestContactPermission(this, view.getId());
                else {
                    String contactNumber = recipientInput.getText().toString();
                    String contactName = ContactUtils.getContactName(getApplicationContext(), contactNumber);
                    addRecipient(new Recipient(contactName == null ? "" : contactName, contactNumber));

                }
                break;

            // Text left in the input is counted as a recipient even if it was never added. With no
            // recipients a toast shows and the screen stays open. Otherwise the broadcast carries
            // a "sendsms" marker, the "to1" number array and the "compose" body, then the activity
            // finishes.
            case R.id.send_sms:
                String manualNumber = recipientInput.getText().toString();
                if (!manualNumber.equals("")) {
                    recipients.add(new Recipient(manualNumber));
                }

                recipientNumbers = new String[recipients.size()];

                for (int i = 0; i < recipients.size(); i++) {
                    recipientNumbers[i] = recipients.get(i).number;
                }

                if (recipients.size() == 0) {
                    Toast.makeText(NewSMSActivity.this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("sendsms", "");
                    intent.putExtra("to1", recipientNumbers);
                    intent.putExtra("compose", messageBody.getText().toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The id is ignored: every dialog built here is the number picker for phoneList.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // phoneList keeps its name entry, as the saved state keeps it for a rebuilt dialog, so
        // `which` is one short of its index. E.g. [Alice, 5550100, 5550199] gives title Alice,
        // and which 1 is 5550199.
        String contactName = phoneList.get(0);
        return new AlertDialog.Builder(this).setTitle(contactName).setIcon(R.drawable.icon)
                .setItems(phoneList.subList(1, phoneList.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As in the single-number path, the name is found with the raw entry and
                        // the stored number keeps only digits.
                        String subName = ContactUtils.getContactName(getApplicationContext(), phoneList.get(which + 1));
                        addRecipient(new Recipient(subName == null ? "" : subName, phoneList.get(which + 1).replaceAll("\\D", "")));
                    }
                }).create();
    }

    /**
     * An empty name means no contact name is known, and addRecipient then shows the number.
     * Identity, not the number, tells entries apart.
     */
    static class Recipient {
        public String name;
        public String number;

        public Recipient(String number) {
            this.name = "";
            this.number = number;
        }

        public Recipient(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * Called from the receiver. The text update is posted to the Handler instead of being applied
     * inside onReceive.
     */
    public void showInfo(String text) {
        handler.post(new NewSmsInfoUpdater(this, text));
    }

    public void updateRegistrationStatus(boolean registered) {
        int res = registered ? R.drawable.active : R.drawable.inactive;

        handler.post(new NewSmsStatusUpdater(this, res));
    }

}
