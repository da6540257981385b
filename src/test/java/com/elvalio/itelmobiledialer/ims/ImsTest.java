package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

/** Instant messages, groups, presence and pictures between Ann (the app) and the switch's own clients. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ImsTest {
	static final String ANN = "8801711000001";
	static final String BEN = "8801711000002";
	static final String CAROL = "8801711000003";
	private final Properties settings = AppHost.switchSettings();
	private final AppHost host = new AppHost();
	private long carol;

	@After
	public void stop() {
		host.stop();
	}

	// Ann's app with Ben and Carol in her contacts; the switch's own client is Ben's phone
	private void start() throws Exception {
		settings.setProperty("account." + CAROL, "2222,5.00,Carol Example");
		AddressBook.add("Ben Example", false, null, BEN);
		carol = AddressBook.add("Carol Example", false, null, CAROL);
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
		host.switchServer().actAs(BEN);
	}

	private String event(String start) {
		return host.switchEvent(start, 15000);
	}

	private SendMessageActivity chatWith(String number) {
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
		host.waitFor("the chat", () -> host.opened(SendMessageActivity.class) != null, 5000);
		return host.opened(SendMessageActivity.class);
	}

	// each message the chat shows: who (me, he or system) | text | delivery icon of mine
	private List<String> bubbles(SendMessageActivity chat) {
		ListView list = chat.findViewById(R.id.message_list);
		host.idle();
		List<String> bubbles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.me).getVisibility() == View.VISIBLE) {
				bubbles.add("me|" + ((TextView) row.findViewById(R.id.message_me)).getText() + "|" + shadowOf(((ImageView) row.findViewById(R.id.delivery_status)).getDrawable()).getCreatedFromResId());
			} else if (row.findViewById(R.id.he).getVisibility() == View.VISIBLE) {
				bubbles.add("he|" + ((TextView) row.findViewById(R.id.message_he)).getText());
			} else {
				bubbles.add("system|" + ((TextView) row.findViewById(R.id.system_message_text_view)).getText());
			}
		}
		return bubbles;
	}

	private List<String> bubbles(SendMessageActivity chat, int count) {
		host.waitFor(count + " messages", () -> bubbles(chat).size() == count, 10000);
		return bubbles(chat);
	}

	private static String longText(String word) {
		StringBuilder text = new StringBuilder();
		while (text.length() < 1000) {
			text.append(word).append(' ').append(text.length()).append(' ');
		}
		return text.toString();
	}

	@Test
	public void twoAccountsExchangeMessagesWithTheirDeliveryAndLongOnesInParts() throws Exception {
		start();
		SendMessageActivity chat = chatWith(BEN);
		assertEquals("Ben Example", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		EditText input = chat.findViewById(R.id.message_out);
		input.setText("Hello Ben");
		chat.findViewById(R.id.button_send).performClick();
		assertEquals("im " + ANN + " -> " + BEN + ": Hello Ben", event("im " + ANN));
		host.waitFor("delivered", () -> bubbles(chat).equals(List.of("me|Hello Ben|" + R.drawable.ims_sending_success)), 10000);

		// a long one with the keyboard's send key: three parts, whole at Ben's
		String longOne = longText("mine");
		input.setText(longOne);
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("im " + ANN + " -> " + BEN + ": " + longOne, event("im " + ANN + " -> " + BEN + ": mine"));

		// Ben answers, shortly and at length
		host.switchServer().message(BEN, ANN, "Hi Ann");
		String longReply = longText("his");
		host.switchServer().message(BEN, ANN, longReply);
		// the row shows the parts so far, and the whole once all have come
		host.waitFor("the whole reply", () -> bubbles(chat).contains("he|" + longReply), 10000);
		List<String> all = bubbles(chat, 4);
		assertTrue(all.toString(), all.contains("he|Hi Ann") && all.contains("he|" + longReply));

		// the chat closed, Ben's next message is notified and counted on the messages tab
		chat.finish();
		host.idle();
		host.switchServer().message(BEN, ANN, "Later");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("the notification", () -> shadowOf(notifications).getNotification(10002) != null, 10000);
		TextView badge = ((TabHost) host.root().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.notification);
		host.waitFor("the unread count", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"), 5000);
	}

	private View bubble(SendMessageActivity chat, String text) {
		ListView list = chat.findViewById(R.id.message_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.message_me)).getText().toString().equals(text)) {
				return list.getChildAt(i).findViewById(R.id.me);
			}
		}
		throw new AssertionError("no bubble " + text);
	}

	@Test
	public void aMessageIsCopiedDeletedAndForwardedToAPickedContact() throws Exception {
		start();
		SendMessageActivity chat = chatWith(BEN);
		EditText input = chat.findViewById(R.id.message_out);
		for (String text : new String[] {"one", "two"}) {
			input.setText(text);
			chat.findViewById(R.id.button_send).performClick();
			event("im " + ANN + " -> " + BEN + ": " + text);
		}
		bubbles(chat, 2);

		bubble(chat, "one").performLongClick();
		assertTrue(chat.messageOptionsPopup.isShowing());
		chat.messageOptionsPopup.copyButton.performClick();
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("one", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		bubble(chat, "one").performLongClick();
		chat.messageOptionsPopup.deleteButton.performClick();
		// "two" alone, once its 200 has come back from the switch
		host.waitFor("two alone, delivered", () -> bubbles(chat).equals(List.of("me|two|" + R.drawable.ims_sending_success)), 10000);

		// forward: the phone's contacts app picks Carol, whose chat opens with the text to send
		bubble(chat, "two").performLongClick();
		chat.messageOptionsPopup.forwardButton.performClick();
		host.idle();
		host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carol)));
		host.waitFor("Carol's chat", () -> host.screens(SendMessageActivity.class) == 2, 5000);
		SendMessageActivity forward = (SendMessageActivity) host.front();
		assertEquals(CAROL + "|two", SendMessageActivity.currentNumber + "|" + ((EditText) forward.findViewById(R.id.message_out)).getText());
	}

	// the More tab's messages entry: the hub, outside RootActivity's tabs
	private IMSFragmentActivity hub() {
		return host.more(R.id.more_messages, IMSFragmentActivity.class);
	}

	// each conversation the hub's page lists: name | number or members | last message | unread
	private List<String> conversations(View page, int count) {
		ListView list = page.findViewById(R.id.ims_history);
		host.waitFor(count + " conversations", () -> {
			host.idle();
			return list.getChildCount() == count;
		}, 10000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView unread = row.findViewById(R.id.notification);
			rows.add(((TextView) row.findViewById(R.id.pcl_name)).getText() + "|" + ((TextView) row.findViewById(R.id.pcl_number)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.pcl_duration)).getText() + "|" + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
		}
		return rows;
	}

	@Test
	public void theHubListsConversationsFindsDeletesOpensAndGoesBack() throws Exception {
		start();
		host.switchServer().actAs(CAROL);
		host.switchServer().message(BEN, ANN, "From Ben");
		// the switch stamps each message to the millisecond; the hub shows the latest one
		Thread.sleep(2);
		host.switchServer().message(BEN, ANN, "Again Ben");
		host.switchServer().message(CAROL, ANN, "From Carol");
		IMSFragmentActivity hub = hub();
		View page = hub.messagesFragment.getView();
		List<String> rows = conversations(page, 2);
		assertTrue(rows.toString(), rows.contains("Ben Example|" + BEN + "|Again Ben|2") && rows.contains("Carol Example|" + CAROL + "|From Carol|1"));

		((EditText) page.findViewById(R.id.searchText)).setText("Carol");
		assertEquals("Carol Example|" + CAROL + "|From Carol|1", conversations(page, 1).get(0));
		((EditText) page.findViewById(R.id.searchText)).setText("");
		conversations(page, 2);

		// delete Carol's conversation
		hub.findViewById(R.id.delete_ims_log).performClick();
		ListView list = page.findViewById(R.id.ims_history);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.pcl_name)).getText().toString().equals("Carol Example")) {
				((CheckBox) list.getChildAt(i).findViewById(R.id.item_select)).setChecked(true);
			}
		}
		page.findViewById(R.id.take_action).performClick();
		assertEquals("Ben Example|" + BEN + "|Again Ben|2", conversations(page, 1).get(0));

		// open Ben's: read, so the hub counts none
		list.getChildAt(0).findViewById(R.id.pcl_content).performClick();
		host.waitFor("the chat", () -> host.opened(SendMessageActivity.class) != null, 5000);
		assertEquals(BEN, SendMessageActivity.currentNumber);
		host.opened(SendMessageActivity.class).finish();
		// the hub's list reloads after the chat marks them read
		host.waitFor("Ben's read", () -> conversations(page, 1).get(0).equals("Ben Example|" + BEN + "|Again Ben|"), 10000);

		// Back closes the hub, which the More tab opened
		hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.idle();
		assertTrue(hub.isDestroyed());
	}

	private View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.pcl_name)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	// the list scrolls: the named row goes out of sight and its view shows another row
	private void scroll(ListView list, String from, String to) {
		list.getAdapter().getView(list.getPositionForView(row(list, to)), row(list, from), list);
	}

	private void tick(ListView list, String name) {
		((CheckBox) row(list, name).findViewById(R.id.item_select)).setChecked(true);
	}

	// in selection mode a row is ticked and scrolled away; the selection is left and entered again
	private void tickScrollAndLeave(IMSFragmentActivity hub, ListView list, String ticked, String shown) {
		Button delete = hub.findViewById(R.id.delete_ims_log);
		delete.performClick();
		tick(list, ticked);
		scroll(list, ticked, shown);
		delete.performClick();
		host.idle();
		delete.performClick();
		host.idle();
	}

	// a group made from the hub, its chat closed once the switch has told Ben: its id
	private String newGroup(IMSFragmentActivity hub, String name, String... members) {
		hub.findViewById(R.id.create_new_button).performClick();
		pick(name, members);
		host.waitFor("the group chat", () -> host.opened(SendMessageActivity.class) != null && SendMessageActivity.groupId != null, 10000);
		String id = SendMessageActivity.groupId;
		event(BEN + " got IM_GROUP_CREATE of " + id + " from " + ANN);
		host.opened(SendMessageActivity.class).finish();
		host.idle();
		return id;
	}

	@Test
	public void theHubDeletesOnlyTheRowsTickedInItsLastSelection() throws Exception {
		start();
		host.switchServer().actAs(CAROL);
		IMSFragmentActivity hub = hub();
		host.switchServer().message(BEN, newGroup(hub, "Trio", "Ben Example", "Carol Example"), "Hi all");
		host.switchServer().message(BEN, ANN, "From Ben");
		host.switchServer().message(CAROL, ANN, "From Carol");
		View page = hub.messagesFragment.getView();
		ListView list = page.findViewById(R.id.ims_history);
		// the group's row shows Ben's message in it
		host.waitFor("three conversations", () -> conversations(page, 3).stream().anyMatch(r -> r.startsWith("Trio|") && r.contains("|Hi all|")), 10000);

		// Carol's row, ticked and scrolled away, is no longer ticked once the selection is left
		tickScrollAndLeave(hub, list, "Carol Example", "Ben Example");
		// the group's row ticked; Ben's row's view then shows it: Ben's conversation is not ticked
		tick(list, "Trio");
		scroll(list, "Ben Example", "Trio");
		page.findViewById(R.id.take_action).performClick();
		List<String> rows = conversations(page, 2);
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Ben Example|")) && rows.stream().anyMatch(r -> r.startsWith("Carol Example|")));
	}

	@Test
	public void theGroupsPageDeletesOnlyTheGroupsTickedInItsLastSelection() throws Exception {
		start();
		host.switchServer().actAs(CAROL);
		IMSFragmentActivity hub = hub();
		newGroup(hub, "Duo", "Ben Example", "Carol Example");
		newGroup(hub, "Trio", "Ben Example", "Carol Example");
		hub.findViewById(R.id.group_messages).performClick();
		View page = hub.groupMessagesFragment.getView();
		ListView list = page.findViewById(R.id.ims_history);
		conversations(page, 2);

		// Duo ticked and scrolled away, the selection left; then Trio ticked and deleted
		tickScrollAndLeave(hub, list, "Duo", "Trio");
		tick(list, "Trio");
		page.findViewById(R.id.take_action).performClick();
		assertTrue(conversations(page, 1).get(0).startsWith("Duo|"));
	}

	// the people picker lists the switch's subscribers: the named ones are ticked, then OK
	private void pick(String groupName, String... names) {
		host.waitFor("the people picker", () -> host.opened(IMSPeopleSelectionActivity.class) != null, 5000);
		IMSPeopleSelectionActivity picker = host.opened(IMSPeopleSelectionActivity.class);
		ListView list = picker.findViewById(R.id.listViewContacts);
		host.waitFor("the people", () -> {
			host.idle();
			return list.getChildCount() >= names.length;
		}, 10000);
		for (String name : names) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
					list.getChildAt(i).performClick();
				}
			}
		}
		if (groupName != null) {
			((EditText) picker.findViewById(R.id.editTextGroupName)).setText(groupName);
		}
		picker.findViewById(R.id.buttonOK).performClick();
		host.idle();
	}

	private String group() {
		return host.switchServer().group(SendMessageActivity.groupId);
	}

	@Test
	public void aGroupOfThreeIsCreatedSentToRenamedChangedAndLeft() throws Exception {
		start();
		host.switchServer().actAs(CAROL);
		IMSFragmentActivity hub = hub();
		hub.findViewById(R.id.create_new_button).performClick();
		pick("Trio", "Ben Example", "Carol Example");
		host.waitFor("the group chat", () -> host.opened(SendMessageActivity.class) != null && SendMessageActivity.groupId != null, 10000);
		SendMessageActivity chat = host.opened(SendMessageActivity.class);
		String id = SendMessageActivity.groupId;
		assertEquals("Trio|" + ANN + "|" + ANN + ";" + BEN + ";" + CAROL, group());
		event(BEN + " got IM_GROUP_CREATE of " + id + " from " + ANN);
		event(CAROL + " got IM_GROUP_CREATE of " + id + " from " + ANN);
		assertEquals("Trio", ((TextView) chat.findViewById(R.id.name)).getText().toString());

		EditText input = chat.findViewById(R.id.message_out);
		assertTrue(input.isEnabled());
		input.setText("Hi all");
		chat.findViewById(R.id.button_send).performClick();
		event("im " + ANN + " -> " + BEN + " in " + id + ": Hi all");
		event("im " + ANN + " -> " + CAROL + " in " + id + ": Hi all");
		host.switchServer().message(BEN, id, "Hi from Ben");
		host.waitFor("Ben's message", () -> bubbles(chat).contains("he|Hi from Ben"), 10000);

		// renamed from the options
		chat.toggleOptions();
		chat.findViewById(R.id.textViewChangeGroupName).performClick();
		host.idle();
		SendMessageActivity.ChangeGroupNameDialog rename = (SendMessageActivity.ChangeGroupNameDialog) chat.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) rename.getView().findViewById(R.id.editTextGroupName)).setText("Quartet");
		rename.getView().findViewById(R.id.buttonOK).performClick();
		host.waitFor("the new name", () -> group().startsWith("Quartet|"), 10000);
		event(CAROL + " got IM_GROUP_UPDATE_SUBJECT_CHANGE of " + id);

		// Carol removed from the members dialog, then added again from the options
		chat.findViewById(R.id.contact_info_bar).performClick();
		host.idle();
		GroupMembersDialogFragment members = (GroupMembersDialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView memberList = members.getDialog().findViewById(R.id.listViewContacts);
		host.waitFor("the members", () -> {
			host.idle();
			return memberList.getChildCount() == 2;
		}, 5000);
		for (int i = 0; i < memberList.getChildCount(); i++) {
			if (((TextView) memberList.getChildAt(i).findViewById(R.id.textViewContactName)).getText().toString().equals("Carol Example")) {
				memberList.getChildAt(i).findViewById(R.id.imageButtonRemove).performClick();
			}
		}
		host.waitFor("Carol removed", () -> group().endsWith("|" + ANN + ";" + BEN), 10000);
		event(CAROL + " got IM_GROUP_UPDATE_REMOVE of " + id + " from " + ANN + " [" + CAROL + "]");
		// the chat counts the members Ann picked
		host.waitFor("one participant", () -> ((TextView) chat.findViewById(R.id.number)).getText().toString().equals("1 participants"), 10000);
		chat.toggleOptions();
		chat.findViewById(R.id.textViewAddPeople).performClick();
		pick(null, "Carol Example");
		host.waitFor("Carol added", () -> group().endsWith("|" + ANN + ";" + BEN + ";" + CAROL), 10000);
		host.waitFor("two participants", () -> ((TextView) chat.findViewById(R.id.number)).getText().toString().equals("2 participants"), 10000);

		chat.toggleOptions();
		chat.findViewById(R.id.textViewLeaveChat).performClick();
		host.waitFor("Ann gone", () -> group().endsWith("|" + BEN + ";" + CAROL), 10000);
		event(BEN + " got IM_GROUP_LEAVE of " + id + " from " + ANN);
		// every change has its line in the group's messages
		host.waitFor("the lines", () -> systemLines(id).size() == 5, 10000);
		assertEquals(List.of("Group has been created", host.app.getString(R.string.you_have_changed_group_name), host.app.getString(R.string.you_have_removed_someone_from_group),
				host.app.getString(R.string.you_have_added_someone_to_this_group), host.app.getString(R.string.you_left_the_group)), systemLines(id));
	}

	private List<String> systemLines(String groupId) {
		List<String> lines = new ArrayList<>();
		android.database.Cursor cursor = app.database.DialerDatabase.getInstance(host.app).getGroupMessages(groupId, 50);
		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex("messagetype")) == 2) {
				lines.add(cursor.getString(cursor.getColumnIndex("messagecontent")));
			}
		}
		cursor.close();
		return lines;
	}

	private View statusPage() {
		IMSFragmentActivity hub = hub();
		hub.findViewById(R.id.status).performClick();
		host.idle();
		return hub.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PresenceStatusFragment).findFirst().get().getView();
	}

	// Ben as Ann's friends page shows him: presence icon | note
	private String benOnTheFriendsPage() {
		((TabHost) host.root().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		host.waitFor("the contacts", () -> host.opened(com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity.class) != null, 5000);
		com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity book = host.opened(com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity.class);
		book.findViewById(R.id.subscribed_tab).performClick();
		ListView friends = book.findViewById(R.id.friend_list);
		host.waitFor("Ben among the friends", () -> {
			host.idle();
			return friends.getChildCount() > 0;
		}, 10000);
		View ben = friends.getChildAt(0);
		return shadowOf(ben.findViewById(R.id.state).getBackground()).getCreatedFromResId() + "|" + ((TextView) ben.findViewById(R.id.status)).getText();
	}

	@Test
	public void noChatOpensWhereTheOperatorHasNoInstantMessages() {
		settings.setProperty("flag.IM", "0");
		host.withSwitch(settings).account(ANN).start();
		host.registeredDialPad();
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", BEN));
		host.idle();
		assertEquals(host.app.getString(R.string.im_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(host.opened(SendMessageActivity.class));
	}

	@Test
	public void aPresenceChangeIsSeenByTheOtherAccountBothWays() throws Exception {
		start();
		host.switchServer().subscribe(BEN, ANN);
		View status = statusPage();
		status.findViewById(R.id.ims_status_busy_chek).performClick();
		event(BEN + " sees " + ANN + " busy: ");
		status.findViewById(R.id.ims_status_layout).performClick();
		android.app.AlertDialog note = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		AppHost.find(note.getWindow().getDecorView(), EditText.class).setText("In a meeting");
		note.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		event(BEN + " sees " + ANN + " busy: In a meeting");

		host.switchServer().publish(BEN, "away", "Out for lunch");
		host.waitFor("Ben away", () -> benOnTheFriendsPage().equals(android.R.drawable.presence_away + "|Out for lunch"), 10000);
		SendMessageActivity chat = chatWith(BEN);
		assertEquals(android.R.drawable.presence_away, shadowOf(((ImageView) chat.findViewById(R.id.state)).getDrawable()).getCreatedFromResId());
		host.switchServer().publish(BEN, "busy", "");
		host.waitFor("Ben busy in the chat", () -> shadowOf(((ImageView) chat.findViewById(R.id.state)).getDrawable()).getCreatedFromResId() == android.R.drawable.presence_busy, 10000);
	}

	@Test
	public void aProfilePictureGoesUpAndTheFriendsComesDown() throws Exception {
		start();
		host.switchServer().subscribe(BEN, ANN);
		View status = statusPage();
		status.findViewById(R.id.upload_image).performClick();
		host.idle();
		// the gallery gives a picture
		java.io.File picture = new java.io.File(host.app.getCacheDir(), "me.png");
		java.nio.file.Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		host.answer(new Intent().setData(android.net.Uri.fromFile(picture)));
		host.waitFor("the upload", () -> host.switchServer().picture(ANN) != null, 10000);
		host.waitFor("the saved hash", () -> !host.prefs().getString("mypichash", "").isEmpty(), 5000);
		// Ben is told of Ann's new picture, which the service gives as it was uploaded
		String told = "(picture " + host.prefs().getString("mypichash", "") + ")";
		host.waitFor("Ben told", () -> host.switchServer().events().stream().anyMatch(e -> e.startsWith(BEN + " sees " + ANN) && e.endsWith(told)), 5000);
		assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(ProfilePicHelper.getProfilePicFile(host.app, null).toPath()), host.switchServer().picture(ANN)));

		// Ben's picture comes down to Ann's friends page
		byte[] his = {(byte) 0x89, 'P', 'N', 'G', 9, 9};
		host.switchServer().setPicture(BEN, his);
		java.io.File file = ProfilePicHelper.getProfilePicFile(host.app, BEN);
		host.waitFor("Ben's picture", () -> file.exists() && file.length() == his.length, 10000);
		host.waitFor("on the friends page", () -> benFriendPhoto() == -1, 10000);
	}

	@Test
	public void aPictureFromTheCameraGoesUp() throws Exception {
		start();
		statusPage().findViewById(R.id.upload_image).performClick();
		host.idle();
		// the camera writes its picture to the file it was given, and answers with no action
		java.io.File taken = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).listFiles()[0];
		java.nio.file.Files.write(taken.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6});
		host.answer(new Intent());
		host.waitFor("the upload", () -> host.switchServer().picture(ANN) != null, 10000);
	}

	// the friends page's photo of Ben: -1 a picture, else the placeholder's resource
	private int benFriendPhoto() {
		benOnTheFriendsPage();
		ListView friends = host.opened(com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity.class).findViewById(R.id.friend_list);
		return shadowOf(((ImageView) friends.getChildAt(0).findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId();
	}
}
