package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The screens of the More tab, each as the user opens it there, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MoreTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private void start() {
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
	}

	@Test
	public void theSettingsAreSavedAsTheCodeSavesThemAndTheirAccountRegisters() {
		settings.setProperty("flag.CALLTHROUGH", "1");
		settings.setProperty("stun.accessNumbers", "01000000002,01000000003");
		settings.setProperty("stun.country", "Bangladesh,United Kingdom");
		settings.setProperty("stun.language", "English,Bangla");
		settings.setProperty("stun.languageId", "en,bn");
		settings.setProperty("stun.DID_AUTHENTICATION_TYPE", "2");
		start();
		Options options = host.more(R.id.more_settings, Options.class);
		((EditText) options.findViewById(R.id.username)).setText(BEN);
		((EditText) options.findViewById(R.id.password)).setText("");
		AppHost.tap(options, options.getString(R.string.ok_button));
		assertEquals(options.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
		((EditText) options.findViewById(R.id.password)).setText("0815");
		AppHost.tap(options, options.getString(R.string.ok_button));
		assertEquals(options.getString(R.string.blank_pin_pass_alert), ShadowToast.getTextOfLatestToast());

		((EditText) options.findViewById(R.id.pin)).setText("1234");
		((EditText) options.findViewById(R.id.callThrough_pass)).setText("99");
		((Spinner) options.findViewById(R.id.access_number)).setSelection(1);
		((Spinner) options.findViewById(R.id.language)).setSelection(1);
		options.findViewById(R.id.always_ask_yes).performClick();
		assertEquals(View.GONE, options.findViewById(R.id.wifionbar).getVisibility());
		options.findViewById(R.id.integrate_native_no).performClick();
		options.findViewById(R.id.auto_start_no).performClick();
		AppHost.tap(options, options.getString(R.string.ok_button));
		host.idle();
		assertEquals(true, options.isDestroyed());

		SharedPreferences prefs = host.prefs();
		assertEquals(List.of(BEN, "0815", BEN, "01000000003", "1234", "99", "bn"), List.of(prefs.getString("username", ""), prefs.getString("password", ""),
				prefs.getString("phone", ""), prefs.getString("access", ""), prefs.getString("PIN", ""), prefs.getString("pass", ""), prefs.getString("language", "")));
		assertEquals(List.of(R.id.always_ask_yes, R.id.integrate_native_no, R.id.auto_start_no),
				List.of(prefs.getInt("alwaysask", 0), prefs.getInt("integratewithdialer", 0), prefs.getInt("autostart", 0)));
		// the switch has Ben registered now: his balance
		host.waitFor("Ben's balance", () -> text(host.root(), R.id.info).equals("Balance: 3.50"), 15000);
	}

	@Test
	public void theRetailSettingsPointTheAppAtTheSwitchTheyNameAndShowAsSummaries() {
		start();
		RetailSettingsActivity retail = host.more(R.id.more_retail_settings, RetailSettingsActivity.class);
		// an address with an empty part is refused
		assertFalse(retail.onPreferenceChange(retail.findPreference("switch_ip"), "1..2.3"));
		assertEquals("Invalid IP Address!!", ShadowToast.getTextOfLatestToast());
		String port = host.prefs().getString("switch_port", "");
		Map<String, String> entered = new LinkedHashMap<>();
		entered.put("switch_ip", "127.0.0.1");
		entered.put("switch_port", port);
		entered.put("user_name", BEN);
		entered.put("password", "0815");
		entered.put("caller_id", "01711000002");
		entered.put("ivr_extension", "12");
		for (Map.Entry<String, String> value : entered.entrySet()) {
			EditTextPreference preference = (EditTextPreference) retail.findPreference(value.getKey());
			assertTrue(retail.onPreferenceChange(preference, value.getValue()));
			preference.setText(value.getValue());
		}
		// a cleared port is refused, and the screen stays
		((EditTextPreference) retail.findPreference("switch_port")).setText("");
		AppHost.tap(retail, retail.getString(R.string.ok_button));
		assertEquals("please enter a valid port", ShadowToast.getTextOfLatestToast());
		assertFalse(retail.isFinishing());
		((EditTextPreference) retail.findPreference("switch_port")).setText(port);
		AppHost.tap(retail, retail.getString(R.string.ok_button));
		host.idle();
		assertTrue(retail.isDestroyed());
		SharedPreferences prefs = host.prefs();
		assertEquals(List.of("127.0.0.1", port, BEN, "0815", "01711000002", "12"), List.of(prefs.getString("switch_ip", ""), prefs.getString("switch_port", ""),
				prefs.getString("username", ""), prefs.getString("password", ""), prefs.getString("phone", ""), prefs.getString("ivr", "")));
		assertEquals(R.id.auto_start_yes, prefs.getInt("autostart", 0));

		retail = host.more(R.id.more_retail_settings, RetailSettingsActivity.class);
		List<String> summaries = new ArrayList<>();
		for (String key : List.of("switch_ip", "switch_port", "user_name", "caller_id", "ivr_extension")) {
			summaries.add(retail.findPreference(key).getSummary().toString());
		}
		assertEquals(List.of("127.0.0.1", port, BEN, "01711000002", "12"), summaries);
		retail.onCancel(null);
		// the account registers anew on the end-call key: the switch has Ben now
		host.opened(ITelMobileDialerGUI.class).onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
		host.waitFor("Ben's balance", () -> text(host.root(), R.id.info).equals("Balance: 3.50"), 15000);
	}

	@Test
	public void aChangedPasswordIsCheckedStoredAndRegistersTheAccount() {
		host.withSwitch(settings).account(ANN).settings("password", "1234").start();
		PasswordChangeDialogue change = host.more(R.id.more_change_password, PasswordChangeDialogue.class);
		((EditText) change.findViewById(R.id.old_password)).setText("1111");
		((EditText) change.findViewById(R.id.new_password)).setText("4711");
		AppHost.tap(change, change.getString(R.string.ok_button));
		assertEquals(change.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(change, R.id.new_password));
		((EditText) change.findViewById(R.id.old_password)).setText("1234");
		((EditText) change.findViewById(R.id.new_password)).setText("4711");
		AppHost.tap(change, change.getString(R.string.ok_button));
		host.idle();
		assertTrue(change.isDestroyed());
		assertEquals("4711", host.prefs().getString("password", ""));
		host.registeredDialPad();

		// the settings' own way: current, new twice, then confirmed
		Options options = host.more(R.id.more_settings, Options.class);
		options.findViewById(R.id.change_pass_text).performClick();
		host.waitFor("the password screen", () -> host.opened(SettingsChangeActivity.class) != null, 5000);
		SettingsChangeActivity settingsChange = host.opened(SettingsChangeActivity.class);
		assertEquals(ANN, text(settingsChange, R.id.registered_number));
		for (String[] typed : new String[][] {{"4712", "5000", "5000", "Current password does not match."}, {"4711", "5000", "5001", "Passwords do not match."}}) {
			((EditText) settingsChange.findViewById(R.id.cur_pass)).setText(typed[0]);
			((EditText) settingsChange.findViewById(R.id.new_pass)).setText(typed[1]);
			((EditText) settingsChange.findViewById(R.id.retype_pass)).setText(typed[2]);
			settingsChange.findViewById(R.id.save_button).performClick();
			assertEquals(typed[3], ShadowToast.getTextOfLatestToast());
		}
		((EditText) settingsChange.findViewById(R.id.cur_pass)).setText("4711");
		((EditText) settingsChange.findViewById(R.id.new_pass)).setText("5000");
		((EditText) settingsChange.findViewById(R.id.retype_pass)).setText("5000");
		settingsChange.findViewById(R.id.save_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(settingsChange.isDestroyed());
		assertEquals("5000", host.prefs().getString("password", ""));
	}

	@Test
	public void aTypedOrPickedNumberShowsItsRateAndOneWithoutTheCodesMessage() {
		long dan = AddressBook.add("Dan Example", false, null, "+44 20 7123 4567", "33140000001");
		start();
		RateActivity rate = host.more(R.id.more_rate, RateActivity.class);
		((EditText) rate.findViewById(R.id.input)).setText("8801712345678");
		host.waitFor("the rate", () -> text(rate, R.id.output).equals("0.018"), 10000);
		((EditText) rate.findViewById(R.id.input)).setText("33140000001");
		host.waitFor("no rate", () -> text(rate, R.id.output).equals("Rate Not Available"), 10000);
		// Dan's first number, picked from his two
		rate.findViewById(R.id.add_contact).performClick();
		host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dan)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals("442071234567", text(rate, R.id.input));
		host.waitFor("its rate", () -> text(rate, R.id.output).equals("0.015"), 10000);
	}

	@Test
	public void aboutShowsTheVersionSharesOpensThePagesAndContactsUsEachWay() {
		start();
		AboutActivity about = host.more(R.id.more_about, AboutActivity.class);
		assertEquals("Version 1.0", text(about, R.id.aboutAppVersion));
		about.findViewById(R.id.share_button).performClick();
		about.findViewById(R.id.facebookpagelink_button).performClick();
		about.findViewById(R.id.twitterpagelink_button).performClick();
		host.idle();
		List<Intent> outside = host.outside();
		Intent share = outside.get(outside.size() - 3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, about.getString(R.string.share_text)),
				List.of(outside.get(outside.size() - 3).getAction(), share.getAction(), share.getStringExtra(Intent.EXTRA_TEXT)));
		assertEquals(List.of(Uri.parse(about.getString(R.string.facebook_page_link)), Uri.parse(about.getString(R.string.twitter_page_link))),
				List.of(outside.get(outside.size() - 2).getData(), outside.get(outside.size() - 1).getData()));

		String number = about.getString(R.string.contact_number);
		for (int button : new int[] {R.id.contact_us_email_button, R.id.contact_us_sms_button, R.id.contact_us_ims_button, R.id.contact_us_call_button}) {
			about.findViewById(R.id.contactus_button).performClick();
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			host.idle();
		}
		Intent email = host.outside().get(host.outside().size() - 1);
		assertEquals(List.of(Intent.ACTION_SEND, about.getString(R.string.contact_email)), List.of(email.getAction(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]));
		host.waitFor("the SMS screen", () -> host.opened(com.elvalio.itelmobiledialer.sms.NewSMSActivity.class) != null, 5000);
		host.waitFor("the chat", () -> host.opened(com.elvalio.itelmobiledialer.ims.SendMessageActivity.class) != null, 5000);
		host.waitFor("the call", () -> host.switchServer().events().stream().anyMatch(e -> e.startsWith("call ") && e.contains(ANN) && e.contains(number)), 10000);
	}

	@Test
	public void friendsCheckedInTheListAreInvitedBySmsThroughTheSwitchOrByEmail() {
		long ben = AddressBook.add("Ben Example", false, null, BEN);
		AddressBook.addEmail(ben, "ben@example.com");
		AddressBook.add("Carol Example", false, null, "8801711000003");
		long dan = AddressBook.add("Dan Example", false, null, "442071234567");
		AddressBook.addEmail(dan, "dan@example.com");
		start();
		InviteFriendsActivity invite = host.more(R.id.more_invite, InviteFriendsActivity.class);
		ListView contacts = host.opened(InviteFriendsActivity.class).findViewById(android.R.id.list);
		host.waitFor("the contacts", () -> contacts.getChildCount() == 3, 10000);
		for (int row : new int[] {0, 2}) {
			assertEquals(List.of("Ben Example", "Carol Example", "Dan Example").get(row), ((TextView) contacts.getChildAt(row).findViewById(R.id.contact_name)).getText().toString());
			((CheckBox) contacts.getChildAt(row).findViewById(R.id.contact_check)).setChecked(true);
		}
		invite.findViewById(R.id.invite_sms).performClick();
		AlertDialog sms = (AlertDialog) ShadowDialog.getLatestDialog();
		sms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the switch's SMS", () -> host.switchServer().events().contains("sms sent from " + ANN + " (Ann Example) to " + BEN + ",442071234567: "
				+ invite.getString(R.string.sms_content)), 15000);

		invite.findViewById(R.id.invite_email).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent email = host.outside().get(host.outside().size() - 1);
		assertEquals(List.of(Intent.ACTION_SEND, "text/plain", "ben@example.com,dan@example.com"), List.of(email.getAction(), email.getType(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]));
	}
}
