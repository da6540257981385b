package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

/** Sign-up of the phone's own number, as provisioning asks for it, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SignupTest {
	static final String CAROL = "8801722000005";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	// the phone's SIM: its country and its own number
	private void sim(String country, String number) {
		TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimCountryIso(country);
		shadowOf(phone).setLine1Number(number);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	private SignupActivity signUpScreen() {
		host.withSwitch(settings).start();
		host.waitFor("the sign-up screen", () -> host.opened(SignupActivity.class) != null, 15000);
		return host.opened(SignupActivity.class);
	}

	/** The network delivers an SMS to the phone: SMS_RECEIVED with its GSM deliver PDU. */
	private void smsArrives(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no service centre; SMS-DELIVER; the sender's address (digits in swapped nibbles)
		pdu.write(0);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// protocol, the GSM 7-bit alphabet, a time stamp, then the text in septets
		pdu.writeBytes(new byte[] {0, 0, 0x62, 0x21, 0x31, 0x01, 0, 0, 0});
		pdu.write(text.length());
		int bits = 0;
		int held = 0;
		for (char c : text.toCharArray()) {
			held |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(held & 0xff);
				held >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(held);
		}
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
		host.idle();
	}

	@Test
	public void theSimsNumberSignsUpWithThePinBySmsAndTheNewAccountRegisters() {
		sim("bd", "+" + CAROL);
		SignupActivity signup = signUpScreen();
		AppHost.tap(signup, signup.getString(R.string.create_account));
		assertEquals(View.VISIBLE, signup.findViewById(R.id.signup_layout_2).getVisibility());
		// the SIM's country, and its number without the country's code
		assertEquals(List.of("Bangladesh", "880", "1722000005"),
				List.of(text(signup, R.id.button_select_country).trim(), text(signup, R.id.text_country_code), text(signup, R.id.numberfield)));
		signup.findViewById(R.id.signup).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String pin = pin("pin sms", CAROL);

		// the SMS comes late in the wait for it; the wait ends with it, and the PIN entry does not show
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		smsArrives(signup.getString(R.string.signup_sms_token), pin);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.INVISIBLE, signup.findViewById(R.id.signup2).getVisibility());
		host.waitFor("the end of sign-up", signup::isDestroyed, 15000);
		assertEquals(List.of(CAROL, pin), List.of(host.prefs().getString("username", ""), host.prefs().getString("password", "")));
		host.waitFor("registration", () -> backgroundOf(host.root(), R.id.registration_status) == R.drawable.active, 15000);
	}

	private String pin(String by, String number) {
		String told = by + " to " + number + ": ";
		return host.switchEvent(told, 10000).substring(told.length());
	}

	@Test
	public void aCountryFromTheListAndThePinByVoiceCallActivateATypedNumber() {
		SignupActivity signup = signUpScreen();
		AppHost.tap(signup, signup.getString(R.string.create_account));
		signup.findViewById(R.id.button_select_country).performClick();
		host.waitFor("the countries", () -> host.opened(CountrySelectionActivity.class) != null, 5000);
		CountrySelectionActivity countries = host.opened(CountrySelectionActivity.class);
		((EditText) countries.findViewById(R.id.country_search_edittext)).setText("Bangla");
		ListView list = countries.findViewById(R.id.country_list);
		host.waitFor("Bangladesh", () -> list.getAdapter().getCount() == 1, 5000);
		list.performItemClick(null, 0, 0);
		host.idle();
		assertEquals(List.of("Bangladesh", "880"), List.of(text(signup, R.id.button_select_country).trim(), text(signup, R.id.text_country_code)));
		// no number: refused
		signup.findViewById(R.id.signup).performClick();
		assertEquals(signup.getString(R.string.empty_number_alert), ShadowToast.getTextOfLatestToast());

		((EditText) signup.findViewById(R.id.numberfield)).setText("1722000006");
		signup.findViewById(R.id.signup).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pin("pin sms", "8801722000006");
		// no SMS comes: after the wait the PIN can be typed, or asked for by a voice call
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		host.idle();
		signup.findViewById(R.id.nosms).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) signup.findViewById(R.id.numberfield)).setText(pin("pin call", "8801722000006"));
		signup.findViewById(R.id.signup2).performClick();
		host.waitFor("the end of sign-up", signup::isDestroyed, 15000);
		host.waitFor("registration", () -> backgroundOf(host.root(), R.id.registration_status) == R.drawable.active, 15000);
		assertEquals("8801722000006", host.prefs().getString("username", ""));
	}

	@Test
	public void anAccountSignsInWithItsNameAndPassword() {
		SignupActivity signup = signUpScreen();
		((EditText) signup.findViewById(R.id.username)).setText("8801711000002");
		AppHost.tap(signup, signup.getString(R.string.sign_in));
		assertEquals(signup.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
		((EditText) signup.findViewById(R.id.password)).setText("0815");
		AppHost.tap(signup, signup.getString(R.string.sign_in));
		host.waitFor("registration", () -> backgroundOf(host.root(), R.id.registration_status) == R.drawable.active, 15000);
		// the balance comes in its own broadcast, after the icon's
		host.waitFor("the balance", () -> text(host.root(), R.id.info).equals("Balance: 3.50"), 5000);
	}

	@Test
	public void signUpIsRefusedUntilProvisioningHasMadeTheDialerReadyAndAnAccountNeedsNone() {
		SignupActivity early = host.open(SignupActivity.class);
		AppHost.tap(early, early.getString(R.string.create_account));
		((EditText) early.findViewById(R.id.numberfield)).setText("1722000007");
		early.findViewById(R.id.signup).performClick();
		assertEquals(early.getString(R.string.dialer_not_ready), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		early.finish();
		host.idle();

		host.withSwitch(settings).account("8801711000001").start();
		host.registeredDialPad();
		assertNull(host.opened(SignupActivity.class));
	}
}
