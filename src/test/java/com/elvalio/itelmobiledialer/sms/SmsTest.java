package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.host.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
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
import java.util.List;
import java.util.Properties;

/** SMS as the user sends and reads them, through the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SmsTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	// no rate of the switch's table begins this number: the switch fails it
	static final String CAROL = "33140000001";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();
	private ITelMobileDialerGUI dialPad;
	private long ben;

	@After
	public void stop() {
		host.stop();
	}

	private void start() {
		ben = AddressBook.add("Ben Example", false, null, "01711 000003", BEN);
		AddressBook.add("Carol Far", false, null, CAROL);
		host.withSwitch(settings).account(ANN).start();
		dialPad = host.registeredDialPad();
		host.waitFor("the balance", () -> text(host.root(), R.id.info).length() != 0, 5000);
	}

	private SMSHistoryFragmentActivity smsTab() {
		((TabHost) host.root().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		host.waitFor("the SMS tab", () -> host.opened(SMSHistoryFragmentActivity.class) != null, 5000);
		return host.opened(SMSHistoryFragmentActivity.class);
	}

	private String sms(String start) {
		return host.switchEvent(start, 15000);
	}

	// Carol typed, Ben picked from the contacts (his second number), the text to both
	private void composeToCarolAndBen(SMSHistoryFragmentActivity history, String text) {
		history.findViewById(R.id.new_sms).performClick();
		host.waitFor("the compose screen", () -> host.opened(NewSMSActivity.class) != null, 5000);
		NewSMSActivity compose = host.opened(NewSMSActivity.class);
		((EditText) compose.findViewById(R.id.recipient_number)).setText(CAROL);
		compose.findViewById(R.id.add_contact).performClick();
		compose.findViewById(R.id.add_contact).performClick();
		host.idle();
		host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ben)));
		ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Ben Example", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		numbers.performItemClick(null, 1, 1);
		((EditText) compose.findViewById(R.id.recipient_number)).setText("4420");
		compose.findViewById(R.id.add_contact).performClick();
		// the recipients' rows: names where the contacts have them; the last one removed again
		View rows = compose.findViewById(R.id.numbers);
		assertEquals(List.of("Carol Far", "Ben Example", "4420"), recipients(rows));
		((android.view.ViewGroup) rows).getChildAt(2).findViewById(R.id.remove_button).performClick();
		assertEquals(List.of("Carol Far", "Ben Example"), recipients(rows));
		((EditText) compose.findViewById(R.id.message_body)).setText(text);
		compose.findViewById(R.id.send_sms).performClick();
		host.idle();
	}

	private static List<String> recipients(View rows) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < ((android.view.ViewGroup) rows).getChildCount(); i++) {
			names.add(((TextView) ((android.view.ViewGroup) rows).getChildAt(i).findViewById(R.id.number)).getText().toString());
		}
		return names;
	}

	// each history row: name | number | status icon | text
	private List<String> historyRows(SMSHistoryFragmentActivity history, int count) {
		ListView list = history.findViewById(R.id.sms_history);
		host.waitFor(count + " threads", () -> list.getChildCount() == count, 10000);
		host.idle();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.pcl_name)).getText() + "|" + ((TextView) row.findViewById(R.id.pcl_number)).getText() + "|"
					+ backgroundOf(row, R.id.pcl_type) + "|" + ((TextView) row.findViewById(R.id.pcl_duration)).getText());
		}
		return rows;
	}

	@Test
	public void theNumbersToChooseFromStayWholeWhenTheScreenTurns() {
		ben = AddressBook.add("Ben Example", false, null, "01711 000003", BEN);
		NewSMSActivity compose = host.open(NewSMSActivity.class);
		compose.findViewById(R.id.add_contact).performClick();
		host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ben)));
		host.rotate();
		// the turned screen builds its shown dialog again from the saved state, as the device does it
		// (Robolectric restores no managed dialog)
		NewSMSActivity turned = host.opened(NewSMSActivity.class);
		turned.showDialog(R.id.add_contact);
		AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ben Example", shadowOf(numbers).getTitle().toString());
		numbers.getListView().performItemClick(null, 1, 1);
		assertEquals(List.of("Ben Example"), recipients(turned.findViewById(R.id.numbers)));
	}

	@Test
	public void anSmsToTwoRecipientsIsSentToOneAndFailsForTheOther() {
		start();
		SMSHistoryFragmentActivity history = smsTab();
		// no recipient: refused, the screen stays
		history.findViewById(R.id.new_sms).performClick();
		host.waitFor("the compose screen", () -> host.opened(NewSMSActivity.class) != null, 5000);
		host.opened(NewSMSActivity.class).findViewById(R.id.send_sms).performClick();
		assertEquals(history.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
		host.opened(NewSMSActivity.class).finish();
		host.idle();

		composeToCarolAndBen(history, "Hi there");
		assertEquals("sms sent from " + ANN + " (Ann Example) to " + BEN + ": Hi there", sms("sms sent"));
		assertEquals("sms failed from " + ANN + " (Ann Example) to " + CAROL + ": Hi there", sms("sms failed"));
		List<String> rows = historyRows(history, 2);
		assertTrue(rows.toString(), rows.contains("Ben Example|" + BEN + "|" + R.drawable.sms_successful + "|Hi there"));
		assertTrue(rows.toString(), rows.contains("Carol Far|" + CAROL + "|" + R.drawable.sms_failed + "|Hi there"));
		host.waitFor("the toast", () -> ShadowToast.shownToastCount() >= 3, 5000);

		// the screen's balance follows the dial pad's: Ben's SMS was charged at 0.018
		dialPad.onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
		host.waitFor("the new balance", () -> text(history, R.id.info).equals("Balance: 24.982"), 10000);
		assertEquals(R.drawable.active, backgroundOf(history, R.id.registration_status));
	}

	@Test
	public void threadsAreDeletedBySelectionOrAll() {
		start();
		SMSHistoryFragmentActivity history = smsTab();
		composeToCarolAndBen(history, "Hi there");
		historyRows(history, 2);
		ListView list = history.findViewById(R.id.sms_history);
		history.findViewById(R.id.delete_sms_log).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.select_all_header).getVisibility());
		((CheckBox) list.getChildAt(0).findViewById(R.id.item_select)).setChecked(true);
		String kept = ((TextView) list.getChildAt(1).findViewById(R.id.pcl_name)).getText().toString();
		history.findViewById(R.id.take_action).performClick();
		assertTrue(historyRows(history, 1).get(0).startsWith(kept + "|"));

		history.findViewById(R.id.delete_sms_log).performClick();
		history.findViewById(R.id.edit_option_select_all).performClick();
		history.findViewById(R.id.take_action).performClick();
		historyRows(history, 0);
	}

	@Test
	public void aThreadShowsItsMessagesTakesARepliesWithAnEmoticonAndDeletes() {
		start();
		SMSHistoryFragmentActivity history = smsTab();
		composeToCarolAndBen(history, "Hi there");
		historyRows(history, 2);
		ListView list = history.findViewById(R.id.sms_history);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.pcl_name)).getText().toString().equals("Ben Example")) {
				list.getChildAt(i).performClick();
			}
		}
		host.waitFor("the thread", () -> host.opened(ShowSMSDetailsActivity.class) != null, 5000);
		ShowSMSDetailsActivity thread = host.opened(ShowSMSDetailsActivity.class);
		assertEquals("Ben Example|" + BEN, text(thread, R.id.contact_name) + "|" + text(thread, R.id.contact_number));
		ListView messages = thread.findViewById(R.id.sms_list);
		assertEquals(List.of("Hi there|" + R.drawable.ims_sending_success), messages(messages, 1));

		((EditText) thread.findViewById(R.id.sms_message_text)).setText("Again ");
		thread.findViewById(R.id.button_emoticon).performClick();
		android.widget.GridView pad = thread.findViewById(R.id.emo_pad);
		assertEquals(View.VISIBLE, pad.getVisibility());
		host.idle();
		String smiley = ((TextView) pad.getChildAt(0).findViewById(R.id.emo_shortcut)).getText().toString();
		pad.getChildAt(0).performClick();
		assertEquals("Again " + smiley, text(thread, R.id.sms_message_text));
		thread.findViewById(R.id.button_send).performClick();
		assertEquals(View.GONE, pad.getVisibility());
		sms("sms sent from " + ANN + " (Ann Example) to " + BEN + ": Again " + smiley);
		List<String> both = messages(messages, 2);
		assertTrue(both.toString(), both.get(1).startsWith("Again "));

		messages.getChildAt(0).findViewById(R.id.sms_content).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(thread.getString(R.string.delete), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.performItemClick(null, 0, 0);
		assertTrue(messages(messages, 1).get(0).startsWith("Again "));

		thread.findViewById(R.id.delete_sms_thread).performClick();
		host.idle();
		assertFalse(historyRows(history, 1).get(0).startsWith("Ben"));
	}

	// each message of the thread: text | status icon
	private List<String> messages(ListView list, int count) {
		host.waitFor(count + " messages", () -> list.getChildCount() == count, 10000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.content_text)).getText() + "|" + shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getDrawable()).getCreatedFromResId());
		}
		return rows;
	}
}
