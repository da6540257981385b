package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.host.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;
import app.database.CallLogRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The call log tab's pages, with rows that calls through the stand-in switch made. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CallLogTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	static final String FAR = "442071234567";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();
	private ITelMobileDialerGUI dialPad;

	@After
	public void stop() {
		host.stop();
	}

	private void start() {
		settings.setProperty("answerAfter", "0");
		settings.setProperty("flag.CALLTHROUGH", "1");
		settings.setProperty("accessNumber", "5550100");
		AddressBook.install(Map.of(BEN, "Ben Example"));
		host.withSwitch(settings).account(ANN).start();
		dialPad = host.registeredDialPad();
	}

	private long events(String start) {
		return host.switchServer().events().stream().filter(e -> e.startsWith(start)).count();
	}

	// the next call may come the moment the switch has this one's end; the user hangs up once the call shows connected
	private void hangUp(String id) {
		CallFrameGUIActivity frame = host.opened(CallFrameGUIActivity.class);
		host.waitFor("connected", () -> AppHost.text(frame, R.id.status).equals(frame.getString(R.string.connected)), 5000);
		tap(frame, frame.getString(R.string.callframe_hang_up));
		host.switchEvent("ended " + id + " by " + ANN, 5000);
		host.waitFor("the call screen to close", () -> host.opened(CallFrameGUIActivity.class) == null, 5000);
	}

	// the user calls the number from the dial pad; the switch answers and the user hangs up
	private void call(String number) {
		long answered = events("answered ");
		dialPad.setNumber(number);
		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("the answer", () -> events("answered ") > answered && host.opened(CallFrameGUIActivity.class) != null, 10000);
		hangUp(host.switchEvent("answered ", 0).substring("answered ".length()));
	}

	// Ben calls; Ann answers and hangs up, or Ben gives up first
	private void callFromBen(boolean answer) throws Exception {
		String id = host.switchServer().call(BEN, ANN);
		host.waitFor("the ringing", () -> host.opened(IncomingCallDialogue.class) != null, 5000);
		if (answer) {
			tap(host.opened(IncomingCallDialogue.class), host.app.getString(R.string.yes_button));
			host.waitFor("the answer", () -> host.switchServer().events().contains("answered " + id) && host.opened(CallFrameGUIActivity.class) != null, 5000);
			hangUp(id);
		} else {
			host.switchServer().hangUp(id);
			host.switchEvent("disconnected " + id + " 200", 5000);
			host.waitFor("the dialogue to close", () -> host.opened(IncomingCallDialogue.class) == null, 5000);
		}
	}

	private CallLogActivity callLogTab() {
		TabHost tabs = host.root().findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		host.waitFor("the call log", () -> host.opened(CallLogActivity.class) != null, 5000);
		return host.opened(CallLogActivity.class);
	}

	// each row the page's list shows: name | number | type icon | duration | photo
	static List<String> rows(View page) {
		ListView list = page.findViewById(R.id.list_call_logs);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.pcl_name) + "|" + text(row, R.id.pcl_number) + "|" + AppHost.backgroundOf(row, R.id.pcl_type) + "|" + text(row, R.id.pcl_duration)
					+ "|" + shadowOf(((ImageView) row.findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId());
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String row(String name, String number, int icon, String duration) {
		return name + "|" + number + "|" + icon + "|Duration: " + duration + "|" + R.drawable.pic_phonebook_no_image;
	}

	// four calls: to the far number, Ben's answered, Ben's missed, and one to Ben through the access number
	private CallLogActivity callLogAfterFourCalls() throws Exception {
		start();
		call(FAR);
		callFromBen(true);
		callFromBen(false);
		host.network(true);
		host.prefs().edit().putInt("wifion", R.id.wifi_on_call_through).commit();
		dialPad.setNumber(BEN);
		dialPad.findViewById(R.id.call).performClick();
		host.waitFor("the call through the phone", () -> !host.outside().isEmpty(), 5000);
		return callLogTab();
	}

	private List<String> shown(View page, int count) {
		// (once the page has loaded, and each name once its lookup has run)
		ListView list = page.findViewById(R.id.list_call_logs);
		host.waitFor(count + " rows", () -> ((CursorAdapter) list.getAdapter()).getCursor() != null && rows(page).size() == count
				&& rows(page).stream().noneMatch(row -> row.startsWith("|")), 5000);
		return rows(page);
	}

	@Test
	public void theCallsAreListedNewestFirstOnTheirPages() throws Exception {
		CallLogActivity log = callLogAfterFourCalls();
		String callThrough = row("Ben Example", BEN, R.drawable.outgoing_callthrough, "00s");
		String missed = row("Ben Example", BEN, R.drawable.missed, "00s");
		String far = row(FAR, log.getString(R.string.unknown), R.drawable.outgoing, "00s");
		List<String> all = shown(log.allCallsFragment.getView(), 4);
		assertEquals(List.of(callThrough, missed), all.subList(0, 2));
		assertTrue(all.get(2), all.get(2).startsWith("Ben Example|" + BEN + "|" + R.drawable.incoming + "|Duration: "));
		assertEquals(far, all.get(3));

		// a swipe to the VoIP page: the calls but the one through the access number, with the
		// system's icons
		swipeLeft(log.findViewById(R.id.viewPager));
		assertEquals(1, ((ViewPager) log.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(log.getColor(R.color.white), ((TextView) log.findViewById(R.id.voip_call_tab)).getCurrentTextColor());
		assertEquals(log.getColor(R.color.black), ((TextView) log.findViewById(R.id.all_tab)).getCurrentTextColor());
		List<String> voip = shown(log.voipFragment.getView(), 3);
		assertEquals(row("Ben Example", BEN, android.R.drawable.sym_call_missed, "00s"), voip.get(0));
		assertEquals(row(FAR, log.getString(R.string.unknown), android.R.drawable.sym_call_outgoing, "00s"), voip.get(2));

		log.findViewById(R.id.access_number_tab).performClick();
		assertEquals(List.of(callThrough), shown(log.accessNumberFragment.getView(), 1));
		assertEquals(log.getColor(R.color.white), ((TextView) log.findViewById(R.id.access_number_tab)).getCurrentTextColor());
	}

	// the user's finger across the pager, right to left
	private void swipeLeft(View pager) {
		long down = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, pager.getWidth() / 6f, y, 0));
		host.await(() -> false, 500);
	}

	private View rowView(View page, int index) {
		return ((ListView) page.findViewById(R.id.list_call_logs)).getChildAt(index);
	}

	@Test
	public void oneRowIsDeletedFromItsContextMenu() throws Exception {
		start();
		call(FAR);
		call(BEN);
		CallLogActivity log = callLogTab();
		View page = log.allCallsFragment.getView();
		shown(page, 2);

		rowView(page, 0).findViewById(R.id.log_item).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(log.getString(R.string.delete), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
		menu.performItemClick(null, 0, 0);
		assertEquals(List.of(row(FAR, log.getString(R.string.unknown), R.drawable.outgoing, "00s")), shown(page, 1));
	}

	@Test
	public void selectedRowsAreDeletedAndSelectAllEmptiesOnlyItsPage() throws Exception {
		CallLogActivity log = callLogAfterFourCalls();
		View page = log.allCallsFragment.getView();
		shown(page, 4);
		log.findViewById(R.id.delete_call_log).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.select_all_header).getVisibility());
		((CheckBox) rowView(page, 1).findViewById(R.id.item_select)).setChecked(true);
		((CheckBox) rowView(page, 3).findViewById(R.id.item_select)).setChecked(true);
		page.findViewById(R.id.take_action).performClick();
		List<String> left = shown(page, 2);
		assertTrue(left.get(0), left.get(0).contains("|" + R.drawable.outgoing_callthrough + "|"));
		assertTrue(left.get(1), left.get(1).contains("|" + R.drawable.incoming + "|"));
		assertEquals(View.GONE, page.findViewById(R.id.select_all_header).getVisibility());

		// select all on the access number's page takes its calls and leaves the VoIP page's, and
		// the other way round
		log.findViewById(R.id.access_number_tab).performClick();
		selectAllAndDelete(log, log.accessNumberFragment.getView());
		log.findViewById(R.id.voip_call_tab).performClick();
		selectAllAndDelete(log, log.voipFragment.getView());
		log.findViewById(R.id.all_tab).performClick();
		shown(page, 0);
	}

	private void selectAllAndDelete(CallLogActivity log, View page) {
		shown(page, 1);
		log.findViewById(R.id.delete_call_log).performClick();
		page.findViewById(R.id.edit_option_select_all).performClick();
		page.findViewById(R.id.take_action).performClick();
		shown(page, 0);
	}

	@Test
	public void aTappedRowPutsItsNumberOnTheDialPadAndTheLogClearsTheMissedCall() throws Exception {
		start();
		callFromBen(false);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("the missed call", () -> shadowOf(notifications).getNotification(10003) != null, 5000);

		CallLogActivity log = callLogTab();
		assertNull(shadowOf(notifications).getNotification(10003));
		View page = log.allCallsFragment.getView();
		shown(page, 1);
		rowView(page, 0).findViewById(R.id.log_item).performClick();
		TabHost tabs = host.root().findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getCurrentTab());
		assertEquals(BEN, dialPad.getNumber());

		callLogTab();
		log.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, tabs.getCurrentTab());
	}

	@Test
	public void selectionNeedsRowsEndsWithThePageAndAnUncheckedRowLimitsSelectAll() throws Exception {
		start();
		CallLogActivity log = callLogTab();
		View page = log.allCallsFragment.getView();
		shown(page, 0);
		log.findViewById(R.id.delete_call_log).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.select_all_header).getVisibility());

		call(FAR);
		call(BEN);
		callLogTab();
		shown(page, 2);
		log.findViewById(R.id.delete_call_log).performClick();
		page.findViewById(R.id.edit_option_select_all).performClick();
		host.idle();
		((CheckBox) rowView(page, 0).findViewById(R.id.item_select)).setChecked(false);
		assertFalse(((CheckBox) page.findViewById(R.id.edit_option_select_all)).isChecked());
		page.findViewById(R.id.take_action).performClick();
		assertTrue(shown(page, 1).get(0).startsWith("Ben Example|"));

		// leaving the tab ends the selection
		log.findViewById(R.id.delete_call_log).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.select_all_header).getVisibility());
		((TabHost) host.root().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.select_all_header).getVisibility());
	}

	@Test
	public void theNextFiftyRowsLoadWhenTheLastRowShows() {
		for (int i = 0; i < 55; i++) {
			CallLogRow row = new CallLogRow();
			row.number = "44207000" + (1000 + i);
			row.timestamp = System.currentTimeMillis() - i * 60000L;
			DialerDatabase.getInstance(host.app).insertCallLog(row);
		}
		start();
		ListView list = callLogTab().allCallsFragment.getView().findViewById(R.id.list_call_logs);
		host.waitFor("the first 50", () -> list.getAdapter().getCount() == 50, 5000);
		list.setSelection(49);
		host.waitFor("the next rows", () -> list.getAdapter().getCount() == 55, 5000);
	}
}
