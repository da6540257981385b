package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;

import app.database.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

/** The rules the phonebook rests on: the side index, and which numbers are the switch's subscribers. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {
	private final AppHost host = new AppHost();

	// each letter with its first and last row
	private String sideIndex(String... sorted) {
		MatrixCursor names = new MatrixCursor(new String[] {"display_name"});
		for (String name : sorted) {
			names.addRow(new Object[] {name});
		}
		return new CustomLinearLayout(host.app, null).buildIndexFromCursor(names, "display_name").stream()
				.map(item -> item[0] + ":" + item[1] + "-" + item[2]).collect(Collectors.joining(" "));
	}

	@Test
	public void theSideIndexGroupsSortedNamesByInitialWithDigitsUnderHash() {
		assertEquals("#:0-1 A:2-3 B:4-4", sideIndex("3M", "42", "Adam", "anna", "Ben"));
		// a sort that puts the digits last
		assertEquals("A:0-1 B:2-2 #:3-4", sideIndex("Adam", "anna", "Ben", "3M", "42"));
	}

	@Test
	public void aNumberIsASubscriberOnlyWithinItsContactAndIsDialledAsTheSwitchKnowsIt() {
		AddressBook.add("Ben Example", false, null, "+880 1711-000002", "01711 000002");
		AddressBook.add("Other", false, null, "000002");
		DialerDatabase database = DialerDatabase.getInstance(host.app);
		// the switch has notified Ben's presence
		database.insertSubscriber("8801711000002");

		assertTrue(database.isSubscriber("8801711000002"));
		// Ben's other form of the number
		assertTrue(database.isSubscriber("01711000002"));
		assertEquals("8801711000002", database.resolveNumber("01711000002"));
		// the same digits at the end, but another contact's number; and a number in no contact
		assertFalse(database.isSubscriber("000002"));
		assertFalse(database.isSubscriber("4420"));
		assertEquals("000002", database.resolveNumber("000002"));
	}
}
