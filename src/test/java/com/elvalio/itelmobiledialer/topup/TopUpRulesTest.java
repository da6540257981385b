package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.host.AppHost.backgroundOf;
import static com.elvalio.itelmobiledialer.topup.TopUpTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.host.AddressBook;
import com.elvalio.itelmobiledialer.host.AppHost;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;
import app.database.TopUpLogRow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The top-up protocol's rules as the screens follow them, against a scripted top-up server that
 * sends what the test chooses and hands back what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TopUpRulesTest {
	static final String USER = "8801711000001";
	static final String SECRET = "4711";
	private final AppHost host = new AppHost();
	private ServerSocket server;
	private Socket app;
	private DataInputStream in;

	@After
	public void stop() throws IOException {
		app.close();
		server.close();
		host.stop();
	}

	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	// a challenge or nonce whose hash with the account begins with a zero byte
	private static String zeroLed() throws Exception {
		for (int i = 0; ; i++) {
			if (md5("n" + i + USER + SECRET).startsWith("00")) {
				return "n" + i;
			}
		}
	}

	private <T extends android.app.Activity> T connect(Class<T> screen) throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		TopUpEngine.configure(USER, SECRET, "127.0.0.1", server.getLocalPort());
		server.setSoTimeout(10000);
		T opened = host.open(screen);
		host.idle();
		app = server.accept();
		app.setSoTimeout(10000);
		in = new DataInputStream(app.getInputStream());
		return opened;
	}

	private void send(PacketBuilder packet) throws IOException {
		app.getOutputStream().write(PacketBuilder.copyPacket(packet.getBuffer()));
	}

	private static PacketBuilder packet(int type, Object... params) {
		PacketBuilder packet = new PacketBuilder(type);
		packet.writeHeader();
		for (int i = 0; i < params.length; i += 2) {
			packet.addStringParam((Integer) params[i], (String) params[i + 1]);
		}
		return packet;
	}

	// an option: 2-byte id, then the name
	private static String option(int id, String name) {
		return "" + (char) (id >> 8) + (char) (id & 0xff) + name;
	}

	// the next packet the app sent, which must be of this type: its parameters in order
	private Map<Integer, List<String>> receive(int type) throws IOException {
		// what the main thread has to do first (a tap's background task starts from there)
		host.idle();
		assertEquals(type, in.readUnsignedShort());
		byte[] body = new byte[in.readUnsignedShort() - 4];
		in.readFully(body);
		Map<Integer, List<String>> params = new HashMap<>();
		for (int pos = 0; pos < body.length; pos += 4 + ((body[pos + 2] & 0xff) << 8 | body[pos + 3] & 0xff)) {
			int length = (body[pos + 2] & 0xff) << 8 | body[pos + 3] & 0xff;
			params.computeIfAbsent((body[pos] & 0xff) << 8 | body[pos + 1] & 0xff, k -> new ArrayList<>()).add(new String(body, pos + 4, length, StandardCharsets.ISO_8859_1));
		}
		return params;
	}

	@Test
	public void theHashesKeepLeadingZerosTheChosenOptionsGoByIdAndARefusedQuoteStays() throws Exception {
		MobileTopUpActivity topUp = connect(MobileTopUpActivity.class);
		assertEquals(List.of(USER), receive(266).get(769));
		String challenge = zeroLed();
		send(packet(271, 770, challenge));
		assertEquals(List.of(md5(challenge + USER + SECRET)), receive(527).get(770));

		String nonce = zeroLed();
		send(packet(522, 770, nonce, 775, option(880, "Bangladesh"), 775, option(44, "United Kingdom")));
		host.waitFor("the countries", () -> items(topUp.findViewById(R.id.topup_country)).size() == 2, 5000);
		((Spinner) topUp.findViewById(R.id.topup_country)).setSelection(0);
		topUp.findViewById(R.id.button_next).performClick();
		Map<Integer, List<String>> operators = receive(267);
		assertEquals(List.of(md5(nonce + USER + SECRET)), operators.get(770));
		assertEquals(List.of(option(880, "")), operators.get(799));

		// each operator's services follow it; the spinner shows the operators by name
		send(packet(523, 776, "BDT", 772, option(5, "Zeta Mobile"), 787, option(51, "Prepaid"), 787, option(52, "Postpaid"),
				772, option(6, "Alpha Cell"), 787, option(61, "Bundle")));
		Spinner operatorSpinner = topUp.findViewById(R.id.topup_operator);
		Spinner services = topUp.findViewById(R.id.topup_service_type);
		host.waitFor("the operators", () -> items(operatorSpinner).equals(List.of("Alpha Cell", "Zeta Mobile")), 5000);
		operatorSpinner.setSelection(1);
		host.waitFor("the services", () -> items(services).equals(List.of("Prepaid", "Postpaid")), 5000);
		services.setSelection(1);
		((EditText) topUp.findViewById(R.id.mobile_number)).setText("8801911000004");
		// no amount: refused, nothing sent
		topUp.findViewById(R.id.button_continue).performClick();
		assertEquals(topUp.getString(R.string.please_enter_topup_amount), ShadowToast.getTextOfLatestToast());
		((EditText) topUp.findViewById(R.id.topup_amount)).setText("500");
		topUp.findViewById(R.id.button_continue).performClick();
		Map<Integer, List<String>> quote = receive(268);
		assertEquals(List.of("500", option(5, ""), option(52, "")), List.of(quote.get(774).get(0), quote.get(802).get(0), quote.get(803).get(0)));

		send(packet(524, 800, "1", 795, "Insufficient balance", 778, "6.000", 774, "500", 804, "USD"));
		host.waitFor("the server's message", () -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNull(host.opened(ConfirmTopUpActivity.class));
		assertEquals(topUp, host.front());
	}

	@Test
	public void packetsThatArriveTogetherOrInPiecesAreEachReadWhole() throws Exception {
		MobileTopUpActivity topUp = connect(MobileTopUpActivity.class);
		receive(266);
		byte[] challenge = PacketBuilder.copyPacket(packet(271, 770, "c").getBuffer());
		byte[] countries = PacketBuilder.copyPacket(packet(522, 770, "n", 775, option(880, "Bangladesh")).getBuffer());
		byte[] both = new byte[challenge.length + countries.length];
		System.arraycopy(challenge, 0, both, 0, challenge.length);
		System.arraycopy(countries, 0, both, challenge.length, countries.length);
		// the challenge and the countries' first bytes together, the countries' rest once the app has answered
		app.getOutputStream().write(both, 0, challenge.length + 6);
		receive(527);
		app.getOutputStream().write(both, challenge.length + 6, countries.length - 6);
		host.waitFor("the countries", () -> items(topUp.findViewById(R.id.topup_country)).equals(List.of("Bangladesh")), 5000);
	}

	@Test
	public void eachPickedContactWithSeveralNumbersOffersItsOwn() throws Exception {
		long dan = AddressBook.add("Dan Example", false, null, "8801911000004", "8801911000005");
		long eve = AddressBook.add("Eve Example", false, null, "8801911000006", "8801911000007", "8801911000008");
		MobileTopUpActivity topUp = connect(MobileTopUpActivity.class);
		for (long contact : new long[] {dan, eve}) {
			topUp.findViewById(R.id.button_phonebook).performClick();
			host.answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		}
		AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Eve Example", shadowOf(numbers).getTitle().toString());
		assertEquals(3, numbers.getListView().getAdapter().getCount());
		numbers.getListView().performItemClick(null, 2, 2);
		assertEquals("8801911000008", AppHost.text(topUp, R.id.mobile_number));
	}

	@Test
	public void theLogAsksAfterPendingTopUpsAndShowsWhatTheServerAnswers() throws Exception {
		DialerDatabase log = DialerDatabase.getInstance(host.app);
		long now = System.currentTimeMillis();
		// status 2 and 3 are pending, 1 done, 0 failed
		int[][] topUps = {{7, 2}, {8, 3}, {9, 1}, {10, 0}};
		for (int[] topUp : topUps) {
			TopUpLogRow row = new TopUpLogRow();
			row.topUpId = topUp[0];
			row.number = "880171100000" + topUp[0];
			row.amount = "10";
			row.status = topUp[1];
			row.date = now - topUp[0];
			log.insertTopupLog(row);
		}
		TopUpLogReportActivity screen = connect(TopUpLogReportActivity.class);
		Map<Integer, List<String>> check = receive(270);
		assertEquals(List.of("7", "8"), check.get(784));
		assertEquals(List.of(USER), check.get(769));
		send(packet(271, 770, "c"));
		receive(527);
		send(packet(526, 784, "7", 791, "1", 798, "done", 795, "Done", 784, "8", 791, "0", 798, "failed", 795, "Refused"));

		ListView list = screen.findViewById(R.id.topup_history);
		List<Integer> icons = new ArrayList<>();
		host.waitFor("the answer", () -> {
			icons.clear();
			for (int i = 1; i < list.getChildCount(); i++) {
				icons.add(backgroundOf(list.getChildAt(i), R.id.pcl_type));
			}
			return icons.equals(List.of(R.drawable.ic_mtu_success, R.drawable.ic_mtu_failure, R.drawable.ic_mtu_success, R.drawable.ic_mtu_failure));
		}, 5000);
	}
}
