package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

/** The dialogs of the start, each answered once, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	private AlertDialog dialog(int title) {
		String text = host.app.getString(title);
		host.waitFor("the dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void waitForTabs(String operator) {
		host.waitFor("the tabs", () -> host.opened(ITelMobileDialerGUI.class) != null, 15000);
		host.waitFor("the operator " + operator, () -> text(host.opened(ITelMobileDialerGUI.class), R.id.operator).equals(operator), 5000);
	}

	// the app has exited: its screen is gone and the service has stopped itself and unregistered
	private void assertExited(DialerService service) {
		host.waitFor("the exit", () -> host.root() == null && host.service() == null && shadowOf(service).isStoppedBySelf(), 5000);
		assertFalse(SIPProvider.registered);
	}

	private AlertDialog startWithoutNetwork() {
		host.withSwitch(settings).account(StartTest.ANN).network(false);
		host.start();
		return dialog(R.string.network_dialog_title);
	}

	@Test
	public void noNetworkConnectOpensTheNetworkSettingsAndStartsOnReturn() {
		startWithoutNetwork().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, host.outside().get(0).getAction());

		host.network(true);
		host.leaveAndReturn();
		waitForTabs("Loopback Telecom");
	}

	@Test
	public void noNetworkWorkOfflineStartsAnyway() {
		startWithoutNetwork().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForTabs("Loopback Telecom");
	}

	@Test
	public void noNetworkCancelExits() {
		AlertDialog dialog = startWithoutNetwork();
		DialerService service = host.service();
		dialog.cancel();
		assertExited(service);
	}

	@Test
	public void missingCredentialsAreAskedForAndAChangedOperatorCodeRelaunches() {
		settings.setProperty("flag.AUTO_PROVISION", "0");
		host.withSwitch(settings);
		RootActivity first = host.start();
		host.waitFor("Options", () -> host.opened(Options.class) != null, 15000);
		host.opened(Options.class).onCancel(null);

		dialog(R.string.empty_credential_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("Options again", () -> host.opened(Options.class) != null, 5000);
		Options options = host.opened(Options.class);
		((EditText) options.findViewById(R.id.username)).setText(StartTest.ANN);
		((EditText) options.findViewById(R.id.password)).setText("4711");
		((EditText) options.findViewById(R.id.operator_code)).setText("7002");
		options.onOk(null);

		AlertDialog changed = dialog(R.string.opcode_changed_title);
		assertEquals(StartTest.ANN, host.prefs().getString("username", ""));
		// the new operator's switch serves 7002 where the old one was
		Properties other = AppHost.switchSettings();
		other.setProperty("opcode", "7002");
		other.setProperty("operatorName", "Other Telecom");
		host.replaceSwitch(other);
		changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		host.waitFor("the relaunch", () -> host.root() != null && host.root() != first, 10000);
		assertTrue(first.isDestroyed());
		waitForTabs("Other Telecom");
		host.waitFor("registration", () -> backgroundOf(host.root(), R.id.registration_status) == R.drawable.active, 15000);
		assertFalse(Options.opCodeChanged);
	}

	@Test
	public void declinedCredentialsCloseTheDialPadAndEndItsWebsiteRotation() {
		settings.setProperty("flag.AUTO_PROVISION", "0");
		settings.setProperty("operatorWebsite", "www.example.com, shop.example.com");
		host.withSwitch(settings).start();
		host.waitFor("Options", () -> host.opened(Options.class) != null, 15000);
		ITelMobileDialerGUI dialPad = host.opened(ITelMobileDialerGUI.class);
		host.waitFor("the second website", () -> text(dialPad, R.id.website).equals("shop.example.com"), 10000);
		host.opened(Options.class).onCancel(null);

		dialog(R.string.empty_credential_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitFor("the dial pad to close", dialPad::isDestroyed, 5000);
		assertFalse(dialPad.handler.hasCallbacks(dialPad.websiteRotator));
	}

	@Test
	public void exitFromTheDialPadStopsTheService() {
		host.withSwitch(settings).account(StartTest.ANN).start();
		waitForTabs("Loopback Telecom");
		host.waitFor("registration", () -> SIPProvider.registered, 15000);
		DialerService service = host.service();

		ITelMobileDialerGUI dialPad = host.opened(ITelMobileDialerGUI.class);
		dialPad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog(R.string.exit_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertExited(service);
		assertFalse(SIPProvider.serviceRunning);
	}

	// the user enters the switch, the account and the autostart choice in RetailSettingsActivity
	private void retailSettings(boolean autoStart) {
		RetailSettingsActivity screen = host.open(RetailSettingsActivity.class);
		((EditTextPreference) screen.findPreference("switch_ip")).setText("127.0.0.1");
		((EditTextPreference) screen.findPreference("switch_port")).setText(host.prefs().getString("switch_port", ""));
		((EditTextPreference) screen.findPreference("user_name")).setText(StartTest.ANN);
		((EditTextPreference) screen.findPreference("password")).setText("4711");
		((CheckBoxPreference) screen.findPreference("auto_start_state")).setChecked(autoStart);
		screen.onOk(null);
		host.idle();
		assertTrue(screen.isDestroyed());
	}

	@Test
	public void bootStartsTheDialerWhenAutostartIsOn() {
		host.withSwitch(settings);
		retailSettings(false);
		host.boot();
		assertNull(host.root());

		retailSettings(true);
		host.boot();
		assertNotSame(null, host.root());
		waitForTabs("Loopback Telecom");
	}
}
