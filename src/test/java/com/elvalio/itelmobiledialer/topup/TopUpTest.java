package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Mobile top-up as the user buys it from the More tab, through the stand-in switch's top-up service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TopUpTest {
	static final String ANN = "8801711000001";
	static final String DAN = "8801911000004";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		host.stop();
	}

	// the More tab's top-up entry: the log of top-ups, checked as it shows
	private TopUpLogReportActivity topUpLog() {
		TopUpLogReportActivity log = host.more(R.id.more_topup, TopUpLogReportActivity.class);
		// its check has connected and answered the switch's challenge before the user goes on
		host.waitFor("the log's check", () -> !TopUpEngine.progressDialog.isShowing() && TopUpEngine.getInstance(log).challengePassword != null, 10000);
		return log;
	}

	private MobileTopUpActivity newTopUp(TopUpLogReportActivity log) {
		log.findViewById(R.id.new_topup).performClick();
		host.waitFor("the top-up screen", () -> host.opened(MobileTopUpActivity.class) != null, 5000);
		return host.opened(MobileTopUpActivity.class);
	}

	static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<>();
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			items.add(spinner.getAdapter().getItem(i).toString());
		}
		return items;
	}

	// each log row: name | number | status icon | amount
	private List<String> logRows(TopUpLogReportActivity log) {
		ListView list = log.findViewById(R.id.topup_history);
		host.idle();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(row.findViewById(R.id.pcl_type) == null ? ((TextView) row.findViewById(R.id.pcl_header)).getText().toString()
					: ((TextView) row.findViewById(R.id.pcl_name)).getText() + "|" + ((TextView) row.findViewById(R.id.pcl_number)).getText() + "|"
							+ backgroundOf(row, R.id.pcl_type) + "|" + ((TextView) row.findViewById(R.id.pcl_duration)).getText());
		}
		return rows;
	}

	@Test
	public void aTopUpIsQuotedConfirmedAndListedPendingUntilTheSwitchIsDone() {
		long dan = AddressBook.add("Dan Example", false, null, DAN);
		// pending long enough for the log's first check on a slow machine
		settings.setProperty("topupAfter", "8000");
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
		TopUpLogReportActivity log = topUpLog();
		assertEquals(List.of(), logRows(log));
		MobileTopUpActivity topUp = newTopUp(log);
		Spinner countries = topUp.findViewById(R.id.topup_country);
		host.waitFor("the countries", () -> countries.getAdapter() != null, 10000);
		assertEquals(List.of("Bangladesh", "United Kingdom"), items(countries));

		topUp.findViewById(R.id.button_next).performClick();
		Spinner operators = topUp.findViewById(R.id.topup_operator);
		Spinner services = topUp.findViewById(R.id.topup_service_type);
		host.waitFor("the operators", () -> operators.getAdapter() != null, 10000);
		assertEquals(List.of("Example Cell", "Loopback Mobile"), items(operators));
		operators.setSelection(1);
		host.waitFor("the services", () -> items(services).equals(List.of("Prepaid", "Postpaid")), 5000);
		services.setSelection(1);
		// no number yet: refused
		topUp.findViewById(R.id.button_continue).performClick();
		assertEquals(topUp.getString(R.string.please_entery_mobile_number), ShadowToast.getTextOfLatestToast());
		topUp.findViewById(R.id.button_phonebook).performClick();
		host.idle();
		host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dan)));
		assertEquals(DAN, text(topUp, R.id.mobile_number));
		((EditText) topUp.findViewById(R.id.topup_amount)).setText("50");
		topUp.findViewById(R.id.button_continue).performClick();

		host.waitFor("the confirmation", () -> host.opened(ConfirmTopUpActivity.class) != null, 10000);
		ConfirmTopUpActivity confirm = host.opened(ConfirmTopUpActivity.class);
		assertEquals(List.of(DAN, "50 BDT", "Bangladesh", "Loopback Mobile", "Postpaid"),
				List.of(text(confirm, R.id.mobile_number), text(confirm, R.id.topup_amount), text(confirm, R.id.country), text(confirm, R.id.operator), text(confirm, R.id.service_type)));
		assertTrue(text(confirm, R.id.cost), text(confirm, R.id.cost).endsWith(" 0.600 USD"));
		confirm.findViewById(R.id.confirm_button).performClick();

		host.waitFor("the log again", () -> host.front() == log, 10000);
		assertEquals("Top-up of 50 to " + DAN + " submitted", ShadowToast.getTextOfLatestToast());
		assertTrue(host.switchServer().events().toString(), host.switchServer().events().contains("topup 1 pending from " + ANN + " to " + DAN + ": 50"));
		host.waitFor("the status check", () -> !TopUpEngine.progressDialog.isShowing(), 10000);
		assertEquals(List.of("Today", "Dan Example|" + DAN + "|" + R.drawable.ic_mtu_pending + "|Amount: 50"), logRows(log));

		// the switch is done with it; the log's next check shows so
		host.waitFor("the switch", () -> {
			host.leaveAndReturn();
			host.await(() -> !TopUpEngine.progressDialog.isShowing(), 5000);
			return logRows(log).get(1).contains("|" + R.drawable.ic_mtu_success + "|");
		}, 15000);
	}

	@Test
	public void aWrongSecretEndsTheTopUpScreenWithItsMessage() {
		host.withSwitch(settings).account(ANN).settings("password", "4712").start();
		TopUpLogReportActivity log = topUpLog();
		log.findViewById(R.id.new_topup).performClick();
		// the top-up screen says so and ends
		host.waitFor("the message", () -> "Login Failed!!!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		host.idle();
		assertEquals(log, host.front());
	}

	@Test
	public void aLostConnectionShowsItsToast() {
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
		TopUpLogReportActivity log = topUpLog();
		MobileTopUpActivity topUp = newTopUp(log);
		host.waitFor("the countries", () -> ((Spinner) topUp.findViewById(R.id.topup_country)).getAdapter() != null, 10000);
		host.stopSwitch();
		host.waitFor("the connection's end", () -> !TopUpEngine.getInstance(topUp).isConnected(), 5000);
		topUp.findViewById(R.id.button_next).performClick();
		host.waitFor("the toast", () -> topUp.getString(R.string.not_connected_to_server).equals(ShadowToast.getTextOfLatestToast()), 5000);
		topUp.findViewById(R.id.button_back).performClick();
		topUp.findViewById(R.id.button_back).performClick();
		// the log's check on its return
		host.waitFor("its toast", () -> log.getString(R.string.update_failed_alert).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(log, host.front());
	}
}
