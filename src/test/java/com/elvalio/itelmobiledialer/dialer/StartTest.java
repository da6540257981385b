package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;
import app.database.MessageRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Properties;

/** The start as the user sees it, against the stand-in switch (stubs/switch/switch.properties). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static final String ANN = "8801711000001";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private ITelMobileDialerGUI dialPad() {
		host.waitFor("the dial pad", () -> host.opened(ITelMobileDialerGUI.class) != null, 15000);
		return host.opened(ITelMobileDialerGUI.class);
	}

	private ITelMobileDialerGUI registeredDialPad() {
		host.withSwitch(settings).account(ANN).start();
		return host.registeredDialPad();
	}

	@Test
	public void theStartReachesTheTabsWithTheOperatorsName() {
		// an instant message received earlier and not read yet
		MessageRow message = new MessageRow();
		message.callerId = "1@127.0.0.1";
		message.number = "8801711000002";
		message.content = "hello";
		message.messageType = 1;
		message.deliveryStatus = 200;
		DialerDatabase.getInstance(host.app).insertMessage(message);
		host.withSwitch(settings).account(ANN).start();

		ITelMobileDialerGUI dialPad = dialPad();
		TabHost tabs = host.root().findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		host.waitFor("the operator", () -> text(dialPad, R.id.operator).equals("Loopback Telecom"), 5000);
		assertEquals("Loopback Telecom", host.root().getOperatorName());
		assertEquals("www.example.com", text(dialPad, R.id.website));
		// the messages tab counts the unread message
		TextView badge = tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.notification);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void registrationShowsTheBalanceAndTheIcon() {
		ITelMobileDialerGUI dialPad = registeredDialPad();

		// Ann's balance in the switch's account table
		host.waitFor("the balance", () -> text(host.root(), R.id.info).equals("Balance: 25.00"), 5000);
		assertEquals("Registered", text(dialPad, R.id.status));
		assertTrue(SIPProvider.registered);
		// presence went out with the REGISTER and was taken
		host.waitFor("presence", () -> SIPProvider.isImRegistered, 5000);
	}

	@Test
	public void aTypedNumberShowsItsRate() {
		ITelMobileDialerGUI dialPad = registeredDialPad();
		host.waitFor("the balance", () -> text(host.root(), R.id.info).length() != 0, 5000);

		for (int button : new int[] {R.id.button_8, R.id.button_8, R.id.button_0, R.id.button_1, R.id.button_7}) {
			dialPad.findViewById(button).performClick();
		}

		// the longest prefix of the switch's rate table: rate.88017=0.018; 25.00 / 0.018 = 1388.89
		host.waitFor("the rate", () -> text(dialPad, R.id.rate).equals("Rate: 0.018"), 10000);
		assertEquals("Duration: 1388.89", text(dialPad, R.id.duration));
	}

	@Test
	public void theSplashScreenKeepsTheStoredOperatorCodeAndAccount() {
		host.withSwitch(settings).account(ANN).open(SplashScreen.class);
		assertEquals(List.of(settings.getProperty("opcode"), ANN, "4711"),
				List.of(host.prefs().getString("op_code", ""), host.prefs().getString("username", ""), host.prefs().getString("password", "")));
	}

	@Test
	public void aMissingOperatorCodeIsAskedForAndUsed() {
		host.withSwitch(settings).account(ANN).settings("op_code", "");
		host.start();
		host.waitFor("the operator code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.root().getString(R.string.operator_code), shadowOf(dialog).getTitle().toString());

		AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("7001");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ITelMobileDialerGUI dialPad = dialPad();
		assertEquals("7001", host.prefs().getString("op_code", ""));
		host.waitFor("the operator", () -> text(dialPad, R.id.operator).equals("Loopback Telecom"), 5000);
	}
}
