/*
 * Shows one rounded dialog whose title, text, buttons and optional number list all depend on the
 * "Action" string in the launch extras, and reports the user's choice to the caller through
 * setResult with a "Return Action" extra. onCreate reads the extras once into a field that the
 * click listeners and onBackPressed consult later. When a "ListOfNumbers" bundle is supplied, its
 * list is split into a title and numbers and shown through NumberListAdapter, whose checkbox
 * listener keeps one entry of checkedStates true. The positive button then reads checkedStates to
 * pick the number to return, and the proceed flag keeps the dialog open while required input is
 * missing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends Activity {
	
	private TextView messageView, confirmView;
	private ListView phoneListView;
	/**
	 * Numbers shown in the list after the title entry has been removed; null unless a number list
	 * was passed in.
	 */
	private List<String> phoneNumbers=null;
	/**
	 * listTitle comes from the first list entry; selectedNumber is set only by the positive button
	 * to the first checked number and is empty until then.
	 */
	private String listTitle="", selectedNumber="";
	/**
	 * Set false by the positive button when the operator code or number choice is empty, so
	 * setResult and finish are skipped and the dialog stays up.
	 */
	private boolean proceed=true;
	private EditText operatorCodeField;
	private Bundle extras, listBundle;
	/**
	 * Shared result filled by the positive button and onBackPressed; the negative button builds
	 * its own intents instead.
	 */
	private Intent resultIntent=new Intent();
	private NumberListAdapter numberAdapter;
	private TextView positiveButton, negativeButton;
	/**
	 * One flag per list row, parallel to phoneNumbers by index; filled with false in the adapter
	 * constructor and read by the positive button.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    
	/**
	 * Per-row view cache kept in the row view's tag; digits holds the row text with every
	 * non-digit removed.
	 */
	static class RowHolder{
		TextView phoneText;
		CheckBox selectBox;
		String digits;
	}
	
	@Override
	public void onBackPressed() {
		// For the operator code and network alerts, back reports "Exit" to the caller; every other
		// action gets the default back handling.
		if(extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("ConnectToNetworkAlert")){
			resultIntent.putExtra("Return Action", "Exit");
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		else super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, and the transparent
		// background lets the rounded layout show its own corners.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rounded_corner_dialog_layout);   
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		messageView=(TextView) findViewById(R.id.dialog_message_textview);
        confirmView=(TextView) findViewById(R.id.dialog_confirm_textview);
        operatorCodeField=(EditText) findViewById(R.id.operator_code);
        phoneListView=(ListView) findViewById(R.id.phoneno);

        // Every later branch and listener reads Action from this field.
        extras=getIntent().getExtras();
        
        if(getIntent().hasExtra("ListOfNumbers")){
        	listBundle=getIntent().getBundleExtra("ListOfNumbers");
        	phoneNumbers=new LinkedList<String>();
        	// The deserialized list is used as is, so removing index 0 below shifts the numbers to
        	// match row positions; for example ["Work", "555-1", "555-2"] gives the title "Work"
        	// and rows "555-1" and "555-2".
        	phoneNumbers=(List<String>) listBundle.getSerializable("PhoneList");
        	// the first entry is the title, the rest are the numbers
        	listTitle=phoneNumbers.get(0);
        	phoneNumbers.remove(0);
        	// The adapter constructor seeds checkedStates with one false per number, so it must be
        	// built after the title entry is removed.
        	numberAdapter = new NumberListAdapter(this, R.layout.multiple_number_row, phoneNumbers);
        	phoneListView.setVisibility(View.VISIBLE);
        	phoneListView.setAdapter(numberAdapter);
        }

        negativeButton=(TextView) findViewById(R.id.dialog_negetive_textview);
        // The network alert offers working offline, the operator code and multiple-line-number
        // picks hide the negative button so only OK remains, and the other pick actions relabel it
        // Cancel; any other action keeps the layout's label.
        if(extras.get("Action").equals("ConnectToNetworkAlert")){
			negativeButton.setText(R.string.network_dialog_work_offlie);
		}else if(extras.get("Action").equals("OperatorCodeAlert")){
			negativeButton.setVisibility(View.GONE);
		}else if(extras.get("Action").equals("PickFromMultipleContactsForText") || extras.get("Action").equals("PickFromMultipleContactsForInvite") || extras.get("Action").equals("PickFromMultipleContactsForCall") || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")){
			negativeButton.setText(R.string.cancel);
		}else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){
			negativeButton.setVisibility(View.GONE);
		}
        negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the network and sign-up alerts set a result here; for any other action the
				// dialog just finishes.
				if(extras.get("Action").equals("ConnectToNetworkAlert")){
					Intent resultIntent=new Intent();
					resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
					setResult(RESULT_OK, resultIntent);
				}
				else if (extras.get("Action").equals("SignUpPinAlert") || extras.get("Action").equals("SignUpConfirmAlert")) {
					Intent resultIntent=new Intent();
					resultIntent.putExtra("Return Action", "ResetNumberView");
					setResult(RESULT_OK, resultIntent);
				}
				finish();
			}
		});
        
        positiveButton=(TextView) findViewById(R.id.dialog_positive_textview);
        if(extras.get("Action").equals("ConnectToNetworkAlert")){
        	positiveButton.setText(R.string.network_dialog_connect);
        }
        else if(extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("PickFromMultipleContactsForText") || extras.get("Action").equals("PickFromMultipleContactsForInvite") || extras.get("Action").equals("PickFromMultipleContactsForCall") || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") || extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){
			positiveButton.setText(R.string.ok_button);
		}
        positiveButton.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {

        		// Each branch maps the incoming Action to the Return Action the caller matches on.
        		if(extras.get("Action").equals("Exit")){
        			resultIntent.putExtra("Return Action", "Exit");
        		}
        		else if(extras.get("Action").equals("CredentialAlert")){
        			resultIntent.putExtra("Return Action", "CredentialAlert");
        		}
        		else if(extras.get("Action").equals("ConnectToNetworkAlert")){
        			resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
        		}
        		else if(extras.get("Action").equals("OperatorCodeAlert")){
        			// An empty code sets proceed to false so the dialog waits for input; a
        			// non-empty code is returned under "Operator Code".
        			if(operatorCodeField.getText().toString().length()>0){
        				resultIntent.putExtra("Return Action", "OperatorCodeAlert");
        				resultIntent.putExtra("Operator Code", operatorCodeField.getText().toString());
        				if(!proceed)
        					proceed=true;
        			}
        			else proceed=false;
        		}
				else if(extras.get("Action").equals("SignUpPinAlert")){
					resultIntent.putExtra("Return Action", "SignUpPinAlert");
				}
				else if(extras.get("Action").equals("SignUpConfirmAlert")){
					resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
				}
				else if(extras.get("Action").equals("ConfirmBuyAjuraNumberDID")){
					resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
				}
				else if (extras.get("Action").equals("PickFromMultipleContactsForText") || extras.get("Action").equals("PickFromMultipleContactsForInvite") || extras.get("Action").equals("PickFromMultipleContactsForCall") || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") ||extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
					// Takes the first checked row; with checkedStates [false, true, false] the
					// second number is picked.
					for(int i=0;i<checkedStates.size();i++){
						if(checkedStates.get(i)){
							selectedNumber=phoneNumbers.get(i);
							break;
						}
					}
					// If no row is checked selectedNumber is still empty, so proceed is false and
					// the dialog stays open.
					if(selectedNumber.length()==0){
						proceed=false;
					}
					else{
						proceed=true;

						if (extras.get("Action").equals("PickFromMultipleContactsForText")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForInvite")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForCall")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
						}
						else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
						}
							// The number is returned as shown in the list, not reduced to digits.
							resultIntent.putExtra("NumberPicked", selectedNumber);
					}
				}
				// This is the only place the positive button finishes, which is how the operator
				// code and pick branches keep the dialog open.
				if(proceed){
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
       });       
        
        // The code entry field is shown only for the operator code alert.
        if(extras.get("Action").equals("OperatorCodeAlert"))
			operatorCodeField.setVisibility(View.VISIBLE);
        
        // Sets the title and message per action; the sign-up texts embed the "Number" extra and
        // ConfirmBuyAjuraNumberDID embeds "AjuraNumberCost".
        if(extras!=null){
			if(extras.get("Action").equals("Exit")){
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.exit_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.exit_confirmation);
			}
			else if(extras.get("Action").equals("ConnectToNetworkAlert")){
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.network_dialog_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.network_dialog_content);
			}
			else if(extras.get("Action").equals("CredentialAlert")){
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.empty_credential_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.empty_credential_alert);
			}
			else if(extras.get("Action").equals("OperatorCodeAlert")){
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.operator_code);
			}
			else if (extras.get("Action").equals("SignUpPinAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText("System will call to " + extras.get("Number") + " and you will hear your " + getString(R.string.app_name) + " account password through IVR. Do you want to continue?");
			}
			else if (extras.get("Action").equals("SignUpConfirmAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText("System will SMS your " + getString(R.string.app_name) + " account password to " + extras.get("Number") + ". Do you want to continue?");
			}
			else if(extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(getString(R.string.multiple_line_number_dialogue_title));
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText("Please select a number you want to subscribe.");
			}
			else if(extras.get("Action").equals("ConfirmBuyAjuraNumberDID")){
				messageView.setVisibility(View.VISIBLE);
				messageView.setText("This Ajura number will cost " + extras.getString("AjuraNumberCost") + " per month.");
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText("Do you want to continue?");
			}
			else if(extras.get("Action").equals("PickFromMultipleContactsForText") || extras.get("Action").equals("PickFromMultipleContactsForInvite") || extras.get("Action").equals("PickFromMultipleContactsForCall") || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") ){
				// An empty first list entry leaves the title view as the layout set it.
				if(listTitle.length()>0){
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(listTitle);
				}
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText("Please select a number from the list.");
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * ArrayAdapter over phoneNumbers that draws each row with a checkbox, keeping checkedStates as
	 * the record of each box's state because recycled row views cannot hold it.
	 */
	private class NumberListAdapter extends ArrayAdapter<String>{
		public NumberListAdapter(Context context, int textViewResourceId, List<String> objects){
			super(context, textViewResourceId, objects);
			for(int i=0;i<objects.size();i++)
				checkedStates.add(false);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			// Inflates only when no recycled view is given; a recycled view reuses the holder
			// stored in its tag.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.multiple_number_row, parent, false);
				holder=new RowHolder();
				holder.phoneText=(TextView) convertView.findViewById(R.id.phone_number);
				holder.selectBox=(CheckBox) convertView.findViewById(R.id.item_select);
				convertView.setTag(holder);
			}
			else holder=(RowHolder) convertView.getTag();
			holder.phoneText.setText(getItem(position));
			holder.digits=getItem(position).replaceAll("\\D", "");
			// A new listener is attached on every bind so it carries the current position, and
			// because it is set before setChecked below, that call also reaches it whenever it
			// changes the box's state.
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					RowHolder myRow;
					// The holder is read from the checkbox's parent view tag, so the checkbox has
					// to sit directly inside the row root.
					myRow=(RowHolder) ((View) buttonView.getParent()).getTag();
					// only one number can be checked at a time
					if(isChecked && !selectedNumber.equals(myRow.digits)){
						checkedStates.set(position, true);
						for(int i=0;i<checkedStates.size();i++)
							if(i!=position)
								checkedStates.set(i, false);
						NumberListAdapter.this.notifyDataSetChanged();
					}
					else checkedStates.set(position, false);
				}	
			});
			// Restores the box from checkedStates, which matters when the view was recycled from
			// another position.
			holder.selectBox.setChecked(checkedStates.get(position));
			return convertView;
		}
		
	}
	
}
