package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;
import app.database.MessageRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The contacts tab, with the contacts made for the run and the stand-in switch's accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PhoneBookTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();
	private ITelMobileDialerGUI dialPad;

	@After
	public void stop() {
		host.stop();
	}

	// Ben is an account of the switch; the others are not, nor are Ben's other numbers
	private void start(String... bensOthers) {
		List<String> bens = new ArrayList<>(List.of("+880 1711-000002"));
		bens.addAll(List.of(bensOthers));
		AddressBook.add("Ben Example", false, new byte[] {1, 2, 3}, bens.toArray(new String[0]));
		AddressBook.add("Anna", true, null, "44 20 7946 0001");
		AddressBook.add("alice", false, null, "44 20 7946 0002", "44 20 7946 0003");
		AddressBook.add("3M Support", false, null, "18005551234");
		AddressBook.add("Carol Far", false, null, "33 1 4000 0001");
		AddressBook.add("No Number", false, null);
		host.withSwitch(settings).account(ANN).start();
		dialPad = host.registeredDialPad();
	}

	private PhoneBookContainerActivity contactsTab() {
		TabHost tabs = host.root().findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		host.waitFor("the contacts", () -> host.opened(PhoneBookContainerActivity.class) != null, 5000);
		return host.opened(PhoneBookContainerActivity.class);
	}

	// header (when shown) | name | photo | badge
	static List<String> contactRows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View head = row.findViewById(R.id.head);
			rows.add((head.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.header)).getText() + " " : "") + ((TextView) row.findViewById(R.id.tvName)).getText()
					+ "|" + shadowOf(((ImageView) row.findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId()
					+ "|" + shadowOf(((ImageView) row.findViewById(R.id.callfree)).getDrawable()).getCreatedFromResId());
		}
		return rows;
	}

	static List<String> labels(ViewGroup index) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < index.getChildCount(); i++) {
			labels.add(((TextView) index.getChildAt(i)).getText().toString());
		}
		return labels;
	}

	@SuppressWarnings("unchecked")
	private <T> T page(PhoneBookContainerActivity book, Class<T> type) {
		for (androidx.fragment.app.Fragment page : book.getSupportFragmentManager().findFragmentById(R.id.phonebook_fragment).getChildFragmentManager().getFragments()) {
			if (type.isInstance(page)) {
				return (T) page;
			}
		}
		throw new AssertionError("no page " + type);
	}

	private List<String> shownContacts(ListView list, int count) {
		host.waitFor(count + " contacts", () -> contactRows(list).size() == count, 5000);
		return contactRows(list);
	}

	private static String contact(String name, int photo, int badge) {
		return name + "|" + photo + "|" + badge;
	}

	private static final int NO_PHOTO = R.drawable.pic_phonebook_no_image;
	private static final int NO_BADGE = R.drawable.ic_phonebook_transparent;
	private static final int BADGE = R.drawable.ic_phonebook_inaani;

	private void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, view.getWidth() / 2f, y, 0));
	}

	@Test
	public void theContactsAreListedIndexedFoundAndAdded() {
		for (int i = 10; i < 30; i++) {
			AddressBook.add("Zed " + i, false, null, "4420794610" + i);
		}
		start();
		PhoneBookContainerActivity book = contactsTab();
		ListView list = book.findViewById(android.R.id.list);
		host.waitFor("the badge", () -> contactRows(list).contains(contact("B Ben Example", -1, BADGE)), 10000);
		assertEquals(List.of(contact("# 3M Support", NO_PHOTO, NO_BADGE), contact("A alice", NO_PHOTO, NO_BADGE), contact("Anna", NO_PHOTO, NO_BADGE),
				contact("B Ben Example", -1, BADGE), contact("C Carol Far", NO_PHOTO, NO_BADGE)), contactRows(list).subList(0, 5));
		ViewGroup index = book.findViewById(R.id.side_index);
		assertEquals(List.of("#", "A", "B", "C", "Z"), labels(index));

		// a finger on the index's last letter: its letter shows and the list goes to the Z's
		touch(index, MotionEvent.ACTION_DOWN, index.getHeight() - 2);
		host.idle();
		assertEquals("Z", ((TextView) book.findViewById(R.id.scroll_text)).getText().toString());
		assertEquals(View.VISIBLE, book.findViewById(R.id.scroll_text).getVisibility());
		assertEquals(5, list.getFirstVisiblePosition());
		touch(index, MotionEvent.ACTION_UP, index.getHeight() - 2);
		assertEquals(View.INVISIBLE, book.findViewById(R.id.scroll_text).getVisibility());
		// a finger dragged from the index's top to its middle: the middle's letter
		touch(index, MotionEvent.ACTION_DOWN, 2);
		touch(index, MotionEvent.ACTION_MOVE, index.getHeight() / 2f);
		host.idle();
		assertEquals("B", ((TextView) book.findViewById(R.id.scroll_text)).getText().toString());
		touch(index, MotionEvent.ACTION_UP, index.getHeight() / 2f);

		((EditText) book.findViewById(R.id.searchText)).setText("an");
		assertEquals(List.of(contact("A Anna", NO_PHOTO, NO_BADGE)), shownContacts(list, 1));
		host.waitFor("the index of the found", () -> labels(index).equals(List.of("A")), 5000);
		((EditText) book.findViewById(R.id.searchText)).setText("");
		host.waitFor("all contacts", () -> list.getAdapter().getCount() == 25, 5000);

		// the phone's contacts app takes the new contact
		book.findViewById(R.id.add_contact).performClick();
		host.waitFor("the contacts app", () -> !host.outside().isEmpty(), 5000);
		assertEquals(ContactsContract.Intents.Insert.ACTION, host.outside().get(0).getAction());
		AddressBook.add("Bea", false, null, "44 20 7946 0099");
		host.waitFor("the new contact", () -> list.getAdapter().getCount() == 26, 5000);
		list.setSelection(0);
		host.idle();
		assertEquals(contact("B Bea", NO_PHOTO, NO_BADGE), contactRows(list).get(3));
		// the switch no longer has Ben: his badge goes
		DialerDatabase.getInstance(host.app).deleteSubscriber(BEN);
		host.waitFor("Ben without the badge", () -> contactRows(list).contains(contact("Ben Example", -1, NO_BADGE)), 5000);
	}

	// the contact's row in the contacts list is tapped: its details open
	private View details(PhoneBookContainerActivity book, String name) {
		ListView list = book.findViewById(android.R.id.list);
		host.waitFor(name + " in the list", () -> rowNamed(list, R.id.tvName, name) != null, 10000);
		rowNamed(list, R.id.tvName, name).findViewById(R.id.content).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.details_layout).getVisibility());
		assertEquals(name, ((TextView) book.findViewById(R.id.display_name)).getText().toString());
		return book.findViewById(R.id.details_layout);
	}

	private static View rowNamed(ListView list, int nameId, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static int backgroundOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void aFavouriteIsStarredAndUnStarredFromItsDetails() {
		start();
		PhoneBookContainerActivity book = contactsTab();
		host.waitFor("the badge", () -> contactRows(book.findViewById(android.R.id.list)).contains(contact("B Ben Example", -1, BADGE)), 10000);
		book.findViewById(R.id.favourites_tab).performClick();
		ListView favourites = book.findViewById(R.id.favorite);
		host.waitFor("Anna, the favourite", () -> favourites.getChildCount() == 1, 5000);
		assertEquals("Anna", ((TextView) favourites.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

		book.findViewById(R.id.all_tab).performClick();
		View details = details(book, "Ben Example");
		assertEquals(android.R.drawable.btn_star_big_off, backgroundOf(details.findViewById(R.id.fav)));
		details.findViewById(R.id.fav).performClick();
		assertEquals(android.R.drawable.btn_star_big_on, backgroundOf(details.findViewById(R.id.fav)));
		book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, details.getVisibility());

		book.findViewById(R.id.favourites_tab).performClick();
		host.waitFor("Ben among the favourites", () -> rowNamed(favourites, R.id.tvName, "Ben Example") != null, 5000);
		View ben = rowNamed(favourites, R.id.tvName, "Ben Example");
		assertEquals(BADGE, shadowOf(((ImageView) ben.findViewById(R.id.callfree)).getDrawable()).getCreatedFromResId());
		ben.performClick();
		details.findViewById(R.id.fav).performClick();
		assertEquals(android.R.drawable.btn_star_big_off, backgroundOf(details.findViewById(R.id.fav)));
		host.waitFor("Ben gone from the favourites", () -> rowNamed(favourites, R.id.tvName, "Ben Example") == null && favourites.getChildCount() == 1, 5000);
		// Anna has no photo: Ben's goes
		favourites.getChildAt(0).performClick();
		assertEquals(NO_PHOTO, shadowOf(((ImageView) details.findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aFriendShowsItsPresenceAndUnreadMessagesAndOpensTheChat() {
		MessageRow message = new MessageRow();
		message.callerId = "1@127.0.0.1";
		message.number = BEN;
		message.content = "hello";
		message.messageType = 1;
		message.deliveryStatus = 200;
		DialerDatabase.getInstance(host.app).insertMessage(message);
		start();
		PhoneBookContainerActivity book = contactsTab();
		book.findViewById(R.id.subscribed_tab).performClick();
		ListView friends = book.findViewById(R.id.friend_list);
		host.waitFor("Ben among the friends", () -> rowNamed(friends, R.id.name, "Ben Example") != null, 10000);
		View ben = rowNamed(friends, R.id.name, "Ben Example");
		// Ben is registered nowhere: the switch tells his presence as closed
		assertEquals(android.R.drawable.presence_offline, backgroundOf(ben.findViewById(R.id.state)));
		assertEquals("1", ((TextView) ben.findViewById(R.id.notification)).getText().toString());
		assertEquals(View.VISIBLE, ben.findViewById(R.id.notification).getVisibility());

		ben.performClick();
		host.waitFor("the chat", () -> host.opened(SendMessageActivity.class) != null, 5000);
		assertEquals(BEN, host.opened(SendMessageActivity.class).getIntent().getStringExtra("number"));
		host.waitFor("the badge cleared", () -> rowNamed(friends, R.id.name, "Ben Example").findViewById(R.id.notification).getVisibility() == View.GONE, 5000);
	}

	// the start's screen, Robolectric's default size, where the photo and the numbers share a phone's height
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void aNumberOfTheDetailsIsCalledTextedAndChattedAndTheDetailsCloseOnTheTab() {
		String[] others = new String[30];
		for (int i = 0; i < others.length; i++) {
			others[i] = "44 20 7946 1" + (100 + i);
		}
		start(others);
		PhoneBookContainerActivity book = contactsTab();
		host.waitFor("the badge", () -> contactRows(book.findViewById(android.R.id.list)).contains(contact("B Ben Example", -1, BADGE)), 10000);
		View details = details(book, "Ben Example");
		assertEquals(-1, shadowOf(((ImageView) details.findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId());
		ListView numbers = details.findViewById(R.id.phoneno);
		host.idle();
		View number = numbers.getChildAt(0);
		// once laid out, the photo leaves the numbers room for a row
		assertTrue(numbers.getHeight() >= number.getHeight());
		assertEquals("+880 1711-000002|Mobile", ((TextView) number.findViewById(R.id.number)).getText() + "|" + ((TextView) number.findViewById(R.id.type)).getText());
		assertEquals(BADGE, shadowOf(((ImageView) number.findViewById(R.id.callfree)).getDrawable()).getCreatedFromResId());

		number.performClick();
		host.waitFor("the call", () -> host.switchServer().events().stream().anyMatch(e -> e.startsWith("call ") && e.endsWith(" " + ANN + " " + BEN)), 5000);
		CallFrameGUIActivity frame = host.opened(CallFrameGUIActivity.class);
		AppHost.tap(frame, frame.getString(R.string.callframe_hang_up));
		host.waitFor("the end of the call", () -> host.opened(CallFrameGUIActivity.class) == null, 5000);

		assertEquals(View.VISIBLE, number.findViewById(R.id.sms_button).getVisibility());
		number.findViewById(R.id.sms_button).performClick();
		host.waitFor("the SMS screen", () -> host.opened(NewSMSActivity.class) != null, 5000);
		assertEquals(BEN, host.opened(NewSMSActivity.class).getIntent().getStringExtra("to1"));
		host.opened(NewSMSActivity.class).finish();

		assertEquals(View.VISIBLE, number.findViewById(R.id.ims_button).getVisibility());
		number.findViewById(R.id.ims_button).performClick();
		host.waitFor("the chat", () -> host.opened(SendMessageActivity.class) != null, 5000);
		assertEquals(BEN, host.opened(SendMessageActivity.class).getIntent().getStringExtra("number"));
		host.opened(SendMessageActivity.class).finish();
		host.idle();
		// a page down Ben's numbers: the row that took his switch number's place offers no chat
		numbers.scrollListBy(numbers.getHeight());
		host.idle();
		for (int i = 0; i < numbers.getChildCount(); i++) {
			assertEquals(View.GONE, numbers.getChildAt(i).findViewById(R.id.ims_button).getVisibility());
		}

		details.findViewById(R.id.edit).performClick();
		host.waitFor("the contacts app", () -> !host.outside().isEmpty(), 5000);
		assertEquals(Intent.ACTION_EDIT, host.outside().get(0).getAction());

		// a tap on the contacts tab, which is open: the details close
		View tab = ((TabHost) host.root().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1);
		touch(tab, MotionEvent.ACTION_DOWN, 1);
		touch(tab, MotionEvent.ACTION_UP, 1);
		host.idle();
		assertEquals(View.GONE, details.getVisibility());
	}
}
