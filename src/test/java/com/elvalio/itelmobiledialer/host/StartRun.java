// The README's start command (mvn -B test -Dtest=StartRun): the stand-in switch from
// stubs/switch/switch.properties, the program from its launcher screen to RootActivity's tabs, what
// the dial pad shows printed, and the screen written to target/start.png.
package com.elvalio.itelmobiledialer.host;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	@Test
	public void start() {
		Properties settings = AppHost.switchSettings();
		String number = AppHost.firstAccount(settings);
		AppHost host = new AppHost().withSwitch(settings).account(number);
		try {
			System.out.println("switch stand-in on 127.0.0.1 port " + host.prefs().getString("switch_port", "") + ", operator code "
					+ host.prefs().getString("op_code", "") + ", account " + number);
			RootActivity root = host.start();
			host.waitFor("the tabs", () -> host.opened(ITelMobileDialerGUI.class) != null, 20000);
			ITelMobileDialerGUI dialPad = host.opened(ITelMobileDialerGUI.class);
			String refused = root.getString(R.string.invalid_login);
			host.await(() -> AppHost.backgroundOf(root, R.id.registration_status) == R.drawable.active
					&& AppHost.text(root, R.id.info).length() != 0 || AppHost.text(dialPad, R.id.status).equals(refused), 20000);
			System.out.println("operator: " + AppHost.text(dialPad, R.id.operator));
			System.out.println("status:   " + AppHost.text(dialPad, R.id.status));
			System.out.println("balance:  " + AppHost.text(root, R.id.info));
			System.out.println("account:  " + (AppHost.backgroundOf(root, R.id.registration_status) == R.drawable.active ? "registered" : "not registered"));
			File png = new File("target/start.png");
			AppHost.capture(root.getWindow().getDecorView(), png);
			System.out.println("screen:   " + png.getPath());
		} finally {
			host.stop();
		}
	}
}
