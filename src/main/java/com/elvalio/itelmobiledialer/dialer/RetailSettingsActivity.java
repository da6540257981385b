/*
 * Lets the user edit dialer connection settings through a preference screen: switch IP and port,
 * username, password, caller ID, IVR extension and an auto-start flag. Values are copied into the
 * "MobileDialer" shared preferences only when OK passes validation. onCreate fills each summary
 * and registers the activity as change listener, and onPreferenceChange keeps summaries current
 * and rejects malformed IP entries. onOk re-checks IP and port and writes everything in one
 * commit, while onCancel leaves stored values untouched. IpKeyListener limits what can be typed
 * into the IP field.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetailSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Holds the "MobileDialer" file that onOk writes and onCreate reads summaries from; the
     * widgets keep their own text through the preference manager, so onCreate tests the widget
     * text but shows the value last saved here.
     */
    private SharedPreferences prefs;

    /**
     * Takes the clicked View, the signature Android uses for layout click handlers; returns
     * RESULT_CANCELED without writing anything, so the caller keeps the old settings.
     */
    public void onCancel(View clickedButton)
    {
	setResult(RESULT_CANCELED);
	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// The preference tree must exist before the findPreference calls below, otherwise they return
	// null.
	addPreferencesFromResource(R.xml.settings_preferences);

	setContentView(R.layout.options_layout);

	prefs = this.getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

	EditTextPreference textPref = (EditTextPreference) findPreference("switch_ip");

	String ip = prefs.getString("switch_ip", "0.0.0.0");

	// Installs the digit-and-dot filter so the IP field cannot receive letters or an octet above
	// 255 while typing.
	textPref.getEditText().setKeyListener(IpKeyListener.getInstance());
	if (textPref.getText() != null && !textPref.getText().equals("0.0.0.0") && !textPref.getText().equals(""))
	{
	    textPref.setSummary(ip);
	}
	else
	{
	    textPref.setSummary("No IP Specified.");
	}
	textPref.setOnPreferenceChangeListener(this);

	String port = prefs.getString("switch_port", "0");
	EditTextPreference textPref2 = (EditTextPreference) findPreference("switch_port");

	// Same pattern as the IP field: non-empty widget text shows the saved "switch_port" value,
	// otherwise a placeholder.
	if (textPref2 == null || (textPref2.getText() != null && !textPref2.getText().equals("")))
	{
	    textPref2.setSummary(port);
	}
	else
	{
	    textPref2.setSummary("No Port Specified.");
	}
	textPref2.setOnPreferenceChangeListener(this);

	// The widget key is "user_name" but the stored key is "username"; onOk writes the widget text
	// under "username", and likewise "caller_id" becomes "phone" and "ivr_extension" becomes
	// "ivr".
	String username = prefs.getString("username", "");
	EditTextPreference textPref3 = (EditTextPreference) findPreference("user_name");

	if (textPref3 == null || (textPref3.getText() != null && !textPref3.getText().equals("")))
	{
	    textPref3.setSummary(username);
	}
	else
	{
	    textPref3.setSummary("No Username Specified.");
	}
	textPref3.setOnPreferenceChangeListener(this);

	String phone = prefs.getString("phone", "");
	EditTextPreference textPref4 = (EditTextPreference) findPreference("caller_id");

	if (textPref4 == null || (textPref4.getText() != null && !textPref4.getText().equals("")))
	{
	    textPref4.setSummary(phone);
	}
	else
	{
	    textPref4.setSummary("No Caller ID Specified.");
	}
	textPref4.setOnPreferenceChangeListener(this);

	String ivr = prefs.getString("ivr", "");
	EditTextPreference textPref5 = (EditTextPreference) findPreference("ivr_extension");

	if (textPref5 == null || (textPref5.getText() != null && !textPref5.getText().equals("")))
	{
	    textPref5.setSummary(ivr);
	}
	else
	{
	    textPref5.setSummary("No IVR Extension Specified.");
	}
	textPref5.setOnPreferenceChangeListener(this);

	// The checkbox gets no summary; onPreferenceChange has no branch for its key, so its changes
	// are always accepted.
	CheckBoxPreference autoStartPreference = (CheckBoxPreference) findPreference("auto_start_state");
	autoStartPreference.setOnPreferenceChangeListener(this);

	Preference prf = getPreferenceScreen();
	prf.setOnPreferenceChangeListener(this);
    }

    /**
     * Reads every widget, validates IP then port, and only then writes all values in one commit
     * and returns RESULT_OK; on a failed check a toast is shown and the screen stays open with
     * nothing written.
     */
    public void onOk(View clickedButton)
    {
	EditTextPreference textPref = (EditTextPreference) findPreference("switch_ip");
	String ip = textPref.getText();

	EditTextPreference textPref2 = (EditTextPreference) findPreference("switch_port");
	String port = textPref2.getText();

	EditTextPreference textPref3 = (EditTextPreference) findPreference("user_name");
	String username = textPref3.getText();

	// The password widget gets no summary or listener in onCreate, but its text is saved here with
	// the rest.
	EditTextPreference textPref4 = (EditTextPreference) findPreference("password");
	String password = textPref4.getText();

	EditTextPreference textPref5 = (EditTextPreference) findPreference("caller_id");
	String phone = textPref5.getText();

	EditTextPreference textPref6 = (EditTextPreference) findPreference("ivr_extension");
	String ivr = textPref6.getText();

	CheckBoxPreference autoStartPreference = (CheckBoxPreference) findPreference("auto_start_state");
	boolean autoStart = autoStartPreference.isChecked();

	String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
		+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	Matcher matcher = Pattern.compile(ipPattern).matcher(ip);
	if (!matcher.matches())
	{
	    Toast.makeText(this, "please enter a valid ip", 3000).show();
	}
	else
	{
	    // Port "0" is the default read from prefs in onCreate, so it counts as not set, as does a
	    // cleared field.
	    if (port.equalsIgnoreCase("0") || port.length() == 0)
	    {
		Toast.makeText(this, "please enter a valid port", 3000).show();
	    }
	    else
	    {
		// The auto-start flag is stored as an int holding one of two view ids, auto_start_yes or
		// auto_start_no, so readers must compare against those same ids. commit writes
		// synchronously before finish.
		prefs.edit().putString("switch_ip", ip).putString("switch_port", port).putString("ivr", ivr).putString("username", username)
			.putString("password", password).putString("phone", phone).putInt("autostart", autoStart ? R.id.auto_start_yes : R.id.auto_start_no).commit();
		setResult(RESULT_OK);
		finish();
	    }
	}
    }

    /**
     * Called before a widget stores a new value; returning false discards the edit and keeps the
     * old value. Only the IP key can be rejected; every other key just gets its summary refreshed
     * and is accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
	if (preference.getKey().equals("switch_ip"))
	{
	    if (!newValue.toString().equals("") && (!newValue.toString().equals("0.0.0.0")))
	    {

		String address = newValue.toString();
		// String.split drops trailing empty parts, so "1.2.3." yields three parts and is rejected
		// here, while "1.2..3" yields an empty part that fails parsing below.
		String[] splits = address.split("\\.");
		if (splits.length != 4)
		{
		    Toast.makeText(this, "Invalid IP Address!!", Toast.LENGTH_LONG).show();
		    return false;
		}
		else
		{
		    for (int i = 0; i < splits.length; i++)
		    {
			boolean fail = false;

			try
			{
			    // Non-numeric or empty parts throw from Integer.valueOf and land in the catch, and
			    // "300" fails the range test; the first bad part ends the check with a toast.
			    if (Integer.valueOf(splits[i]) > 255 || Integer.valueOf(splits[i]) < 0)
			    {
				fail = true;
			    }
			}
			catch (Exception e)
			{
			    fail = true;
			}
			if (fail)
			{
			    Toast.makeText(this, "Invalid IP Address!!", Toast.LENGTH_LONG).show();
			    return false;
			}
		    }
		    preference.setSummary(newValue.toString());
		}
	    }
	    else
	    {
		preference.setSummary("No IP Specified.");
	    }
	}
	else if (preference.getKey().equals("switch_port"))
	{
	    if (newValue.toString().equals(""))
	    {
		preference.setSummary("No Port Specified.");
	    }
	    else
	    {
		preference.setSummary(newValue.toString());
	    }
	}
	else if (preference.getKey().equals("user_name"))
	{
	    if (newValue.toString().equals(""))
	    {
		preference.setSummary("No Username Specified.");
	    }
	    else
	    {
		preference.setSummary(newValue.toString());
	    }
	}
	else if (preference.getKey().equals("caller_id"))
	{
	    if (newValue.toString().equals(""))
	    {
		preference.setSummary("No Caller ID Specified.");
	    }
	    else
	    {
		preference.setSummary(newValue.toString());
	    }
	}
	else if (preference.getKey().equals("ivr_extension"))
	{
	    if (newValue.toString().equals(""))
	    {
		preference.setSummary("No IVR Extension Specified.");
	    }
	    else
	    {
		preference.setSummary(newValue.toString());
	    }
	}
	return true;
    }

    /**
     * Key listener for the IP field that accepts only digits and dots and refuses an edit that
     * would push any dot-separated part above 255; one shared instance serves all callers.
     */
    static class IpKeyListener extends NumberKeyListener
    {
	private static final char[] DIGITS =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' };

	private static IpKeyListener	instance;
	private char[]			acceptedChars;

	private IpKeyListener()
	{
	    acceptedChars = DIGITS;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static IpKeyListener getInstance()
	{
	    if (instance != null)
		return instance;

	    instance = new IpKeyListener();
	    return instance;
	}

	/**
	 * Returns null to accept the edit as typed, or replacement text otherwise. NumberKeyListener
	 * first strips characters outside the accepted set; if it changed anything, the stripped text
	 * becomes the source examined below.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
	    CharSequence valid = super.filter(source, start, end, dest, dstart, dend);

	    if (valid != null)
	    {
		source = valid;
		start = 0;
		end = valid.length();
	    }

	    int dlen = dest.length();

	    int dotPos = -1;
	    if (dstart > 0)
	    {
		char dch = dest.charAt(dstart - 1);
		if (dch == '.')
		    dotPos = dstart - 1;
	    }
	    if (dend < dlen && dest.charAt(dend) == '.')
	    {
		dotPos = dend;
	    }
	    if (dotPos == -1)
	    {
		// count the dots outside the edited range
		int count = 0;
		int i = 0;
		for (; i < dstart; ++i)
		{
		    if (dest.charAt(i) == '.')
			++count;
		}
		i = dend;
		for (; i < dlen; ++i)
		{
		    if (dest.charAt(i) == '.')
			++count;
		}
	    }
	    for (int i = end - 1; i >= start; --i)
	    {
		source.charAt(i);
	    }

	    if (valid == null)
	    {
		valid = null;
	    }

	    // check if the resulting text has the correct format
	    String textOfDest = dest.toString();
	    // Builds the field as it would read after the edit: text before dstart, the new
	    // characters, then text from dend on. E.g. dest "192.25" with "9" typed at the end gives
	    // "192.259".
	    String textAfterFilter = textOfDest.substring(0, dstart) + source.subSequence(start, end) + textOfDest.substring(dend);
	    String[] splits = textAfterFilter.split("\\.");

	    for (int i = 0; i < splits.length; i++)
	    {
		try
		{
		    // Empty parts from leading, doubled or just-typed dots are allowed while typing. In
		    // "192.259" the part 259 returns "", so the keystroke is dropped and the field stays
		    // "192.25".
		    if (splits[i].length() != 0)
		    {
			int num = Integer.valueOf(splits[i]);
			if (num > 255 || num < 0)
			    return "";
		    }
		}
		catch (Exception e)
		{
		    // A part Integer.valueOf cannot parse, such as one too long for an int, makes the
		    // inserted text become "0".
		    return "0";
		}
	    }

	    // null keeps the edit as typed; a non-null value is the base class's stripped version of
	    // the input.
	    return valid;
	}

	@Override
	protected char[] getAcceptedChars()
	{
	    return acceptedChars;
	}

	/**
	 * The decimal flag asks the soft keyboard for a numeric pad that includes the dot.
	 */
	@Override
	public int getInputType()
	{
	    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}
    }
}
