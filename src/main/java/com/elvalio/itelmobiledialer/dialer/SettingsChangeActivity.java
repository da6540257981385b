/*
 * Lets the user replace the stored password. onCreate reads the saved password and username from
 * the "MobileDialer" preferences. onClick checks the three fields against that saved value and
 * against each other. When every check passes, it opens a confirmation dialog whose Yes button
 * writes the new password and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * Lets the user change the password stored in the shared preferences.
 */
public class SettingsChangeActivity extends Activity
{
  /**
   * Bound in onCreate; onClick and onResume use them without null checks.
   */
  private EditText currentPasswordField = null,
      newPasswordField = null,
      retypePasswordField = null;

  private SharedPreferences preferences;
  /**
   * Read once in onCreate; the current-password entry is compared with this copy, not with a fresh
   * read of the preferences.
   */
  private String savedPassword;

  /**
   * Receives the clicked view; only the cancel and save ids are handled, and any other id does
   * nothing.
   */
  public void onClick(View v)
  {
    switch(v.getId())
    {
    case R.id.cancel_button:
      finish();
      break;
      
    case R.id.save_button:
      // The else-if chain stops at the first failed check, so one click shows one toast; e.g. a
      // correct current password with an empty new one reports only "New password can not be
      // empty."
      boolean validationOk = true;

      if (currentPasswordField.getText() == null || currentPasswordField.getText().toString().equals(""))
      {
        Toast.makeText(this, "Current password can not be empty.", Toast.LENGTH_SHORT).show();
        validationOk = false;
      }
      else if (currentPasswordField.getText() == null || !currentPasswordField.getText().toString().equals(this.savedPassword))
      {
        Toast.makeText(this, "Current password does not match.", Toast.LENGTH_SHORT).show();
        validationOk = false;
      }
      else if (newPasswordField.getText() == null || newPasswordField.getText().toString().equals(""))
      {
        Toast.makeText(this, "New password can not be empty.", Toast.LENGTH_SHORT).show();
        validationOk = false;
      }
      else if (retypePasswordField.getText() == null || retypePasswordField.getText().toString().equals(""))
      {
        Toast.makeText(this, "Please retype new password.", Toast.LENGTH_SHORT).show();
        validationOk = false;
      }
      else if ( !retypePasswordField.getText().toString().equals(newPasswordField.getText().toString()))
      {
        Toast.makeText(this, "Passwords do not match.", Toast.LENGTH_SHORT).show();
        validationOk = false;
      }
      
      if (validationOk)
      {
        // Id 0 is the only dialog onCreateDialog builds; the save itself happens in that dialog's
        // Yes button.
        this.showDialog(0);
      }
      else
      {
        // Any failure clears all three fields, correct ones included, so the user re-enters
        // everything.
        this.currentPasswordField.setText("");
        this.newPasswordField.setText("");
        this.retypePasswordField.setText("");
      }
      
      break;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.settings_change_layout);
    
    this.currentPasswordField = (EditText) SettingsChangeActivity.this.findViewById(R.id.cur_pass);
    this.newPasswordField = (EditText) SettingsChangeActivity.this.findViewById(R.id.new_pass);
    this.retypePasswordField = (EditText) SettingsChangeActivity.this.findViewById(R.id.retype_pass);
    
    // The same preferences file the other screens use, so the password written here is the one
    // they read.
    preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
    this.savedPassword = preferences.getString("password", "");
    
    ((TextView) this.findViewById(R.id.registered_number)).setText(preferences.getString("username", ""));
    ((EditText) this.findViewById(R.id.cur_pass)).clearFocus();
  }
  
  /**
   * Builds the same confirmation dialog for any id; the framework keeps it after the first
   * showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
    .setIcon(R.drawable.icon)
    .setMessage("Do you really want to Change your current password?")
    .setTitle("Continue?")
    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
        	  // Reads newPasswordField when Yes is pressed, not the value that passed validation;
        	  // commit writes synchronously before the activity finishes.
        	  SettingsChangeActivity.this.preferences.edit().putString("password", SettingsChangeActivity.this.newPasswordField.getText().toString()).commit();
        	  // Tells the caller the password changed; "No" only dismisses, leaving the fields as
        	  // filled.
        	  SettingsChangeActivity.this.setResult(RESULT_OK);
        	  finish();
          }
        }
    )
    .setNegativeButton("No", null)
    .create();
    
    return alertDialog;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Hides the soft keyboard for each field's window on every resume, so the screen returns
    // without the keyboard showing.
    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(this.currentPasswordField.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(this.newPasswordField.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(this.retypePasswordField.getWindowToken(), 0);
  }
  
@Override
protected void onUserLeaveHint()
{
  super.onUserLeaveHint();
}
}
