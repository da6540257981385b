// The host's part of a run of the dialer on Robolectric: the user's settings, granted permissions, the
// screens and the service the app asks for, the system's broadcasts and alarms, and the main looper
// idled (its clock moving with real time) while the app's threads and sockets run.
package com.elvalio.itelmobiledialer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvisioner;
import com.elvalio.itelmobiledialer.signalling.receiver.TransportState;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.util.ActivationFlag;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.inaani_pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.SwitchServer;

public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	// screens started for a result, and the screen that asked
	private final Map<Activity, Activity> resultTo = new HashMap<>();
	// screens that another screen has covered
	private final List<Activity> paused = new ArrayList<>();
	private final List<Intent> outside = new ArrayList<>();
	private final List<BroadcastReceiver> listeners = new ArrayList<>();
	private SwitchServer switchServer;
	private Properties switchProperties;
	private ServiceController<DialerService> service;
	private boolean serviceCreated, destroyed;
	private long clock = Clock.systemUTC().millis();

	/**
	 * A run is a new process of the app: the contacts a service of an earlier run loaded are not
	 * there (ContactLoader loads them anew, and the threads that need them wait for it), and the
	 * app's single instances and flags of an earlier run (database, notifications, player, top-up
	 * engine, phone numbers, native-call interception, activation, provisioning, transport) are gone.
	 */
	public AppHost() {
		DialerService.contactNames = null;
		DialerService.lastContacts = new ArrayList<>();
		DialerDatabase.getInstance(app).close();
		DialerService.canPlaceCall = true;
		AddressBook.clear();
		reset(NotificationHelper.class, "instance", null);
		reset(MediaDataPlayer.class, "instance", null);
		reset(DialerService.class, "skipNextOutgoingCall", false);
		reset(TopUpEngine.class, "instance", null);
		reset(TelephonyInfo.class, "instance", null);
		reset(ActivationFlag.class, "activated", false);
		reset(StunProvisioner.class, "stunInfo", null);
		reset(TransportState.class, "state", TransportState.IDLE);
		DialerService.state = 0;
		// a background task starts once the main thread is done with what it does now: on a device
		// a screen's launch runs from create to resume sooner than any answer from the network
		Handler main = new Handler(Looper.getMainLooper());
		ShadowPausedAsyncTask.overrideExecutor(task -> main.post(() -> AsyncTask.SERIAL_EXECUTOR.execute(task)));
		HostAudioTrack.played();
	}

	private static void reset(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the switch and the settings a user enters

	/** The stand-in switch's settings as stubs/switch/switch.properties gives them. */
	public static Properties switchSettings() {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("stubs/switch/switch.properties"))) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return settings;
	}

	private static SwitchServer startSwitch(Properties settings) {
		SwitchServer server = new SwitchServer(settings);
		try {
			server.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}

	public SharedPreferences prefs() {
		return app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	/** Settings as the user enters them, key and value in turn. */
	public AppHost settings(String... keysAndValues) {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		editor.commit();
		return this;
	}

	/**
	 * A stand-in switch with these settings runs for this run (stopped by stop()); the user has
	 * entered its address (the switch_ip and switch_port of RetailSettingsActivity) and the operator
	 * code it serves.
	 */
	public AppHost withSwitch(Properties settings) {
		switchProperties = settings;
		switchServer = startSwitch(settings);
		return settings("switch_ip", "127.0.0.1", "switch_port", Integer.toString(switchServer.getPort()), "op_code", settings.getProperty("opcode").trim());
	}

	/** The user has entered this account of the switch's table: its number and its password. */
	public AppHost account(String number) {
		return settings("username", number, "password", switchProperties.getProperty("account." + number).split(",")[0].trim());
	}

	/** The first account of the switch's table, by number. */
	public static String firstAccount(Properties settings) {
		return new java.util.TreeSet<>(settings.stringPropertyNames()).stream().filter(k -> k.startsWith("account.")).findFirst().orElseThrow().substring(8);
	}

	/** The stand-in switch of this run. */
	public SwitchServer switchServer() {
		return switchServer;
	}

	/** The switch's newest event that starts with start, once it has one. */
	public String switchEvent(String start, long timeoutMillis) {
		waitFor("the switch's " + start, () -> switchServer.events().stream().anyMatch(e -> e.startsWith(start)), timeoutMillis);
		return switchServer.events().stream().filter(e -> e.startsWith(start)).reduce((a, b) -> b).get();
	}

	/** The switch goes down (its socket closes). */
	public void stopSwitch() {
		switchServer.stop();
	}

	/** The switch goes down and a socket that answers nothing takes its port. */
	public DeafSwitch deafSwitch() throws IOException {
		stopSwitch();
		return new DeafSwitch(Integer.parseInt(prefs().getString("switch_port", "")));
	}

	/** A switch with these settings comes up where the last one was (same port). */
	public void replaceSwitch(Properties settings) {
		Properties moved = new Properties();
		moved.putAll(settings);
		moved.setProperty("port", prefs().getString("switch_port", ""));
		switchServer.stop();
		switchProperties = settings;
		switchServer = startSwitch(moved);
	}

	// ---- the start

	/** Every permission the manifest asks for, granted as the user would on the permission screen. */
	public AppHost grantPermissions() {
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	/**
	 * The launcher opens StartUpActivtiy; the screens it opens (Dexter's permission screen, then
	 * RootActivity) are launched in turn, and the service RootActivity starts and binds is created.
	 */
	public RootActivity start() {
		grantPermissions();
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartUpActivtiy.class));
		waitFor("RootActivity", () -> root() != null, 5000);
		return root();
	}

	/** The service alone, started as the system starts it (no screen). */
	public DialerService startService() {
		grantPermissions();
		app.startService(new Intent(app, DialerService.class));
		idle();
		return service();
	}

	/** The user opens a screen of the app (from a menu, or the system's settings list). */
	public <T extends Activity> T open(Class<T> type) {
		launch(new Intent(app, type));
		return opened(type);
	}

	/** The device has booted: the system's BOOT_COMPLETED broadcast. */
	public void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	/** The dial pad, once the account shows registered. */
	public ITelMobileDialerGUI registeredDialPad() {
		waitFor("the dial pad", () -> opened(ITelMobileDialerGUI.class) != null, 15000);
		waitFor("registration", () -> backgroundOf(root(), R.id.registration_status) == R.drawable.active, 15000);
		return opened(ITelMobileDialerGUI.class);
	}

	public RootActivity root() {
		return opened(RootActivity.class);
	}

	/** The user taps an entry of the More tab (the fifth): the screen it opens. */
	public <T extends Activity> T more(int entry, Class<T> screen) {
		TabHost tabs = root().findViewById(android.R.id.tabhost);
		waitFor("the tabs", () -> tabs.getTabWidget().getTabCount() == 5, 10000);
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		waitFor("the More tab", () -> opened(MorePageActivity.class) != null, 5000);
		opened(MorePageActivity.class).findViewById(entry).performClick();
		waitFor(screen.getSimpleName(), () -> opened(screen) != null, 5000);
		return opened(screen);
	}

	/** The open (not destroyed) screen of that class, a tab's activity included. */
	public <T extends Activity> T opened(Class<T> type) {
		for (ActivityController<? extends Activity> screen : screens) {
			Activity activity = screen.get();
			if (activity.isDestroyed()) {
				continue;
			}
			if (type.isInstance(activity)) {
				return type.cast(activity);
			}
			if (activity instanceof TabActivity) {
				for (Activity child : HostTabHost.of(activity).children()) {
					if (type.isInstance(child)) {
						return type.cast(child);
					}
				}
			}
		}
		return null;
	}

	/** How many screens of that class are open. */
	public int screens(Class<? extends Activity> type) {
		return (int) screens.stream().filter(screen -> type.isInstance(screen.get()) && !screen.get().isDestroyed()).count();
	}

	/** The running service; null before it is created and after it is destroyed. */
	public DialerService service() {
		return serviceCreated && !destroyed ? service.get() : null;
	}

	/** Intents for screens outside the app (system settings) that the app opened. */
	public List<Intent> outside() {
		return outside;
	}

	private void launch(Intent intent) {
		Activity caller = front();
		if (deliveredToOpen(intent, caller)) {
			return;
		}
		prepareService();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(HostTabHost.activityClass(intent), intent);
		screens.add(controller);
		ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent) && forResult.requestCode >= 0) {
			shadowOf(caller).getNextStartedActivityForResult();
			resultTo.put(controller.get(), caller);
		}
		if (caller != null) {
			screenOf(caller).pause();
			paused.add(caller);
		}
		controller.setup();
		createStartedService();
	}

	/**
	 * As the system does for the manifest's launch modes: an open singleTask screen, or a singleTop
	 * one at the front, takes the intent (onNewIntent) instead of a new screen, and the screens
	 * above it close.
	 */
	private boolean deliveredToOpen(Intent intent, Activity caller) {
		int mode;
		try {
			mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity activity = screens.get(i).get();
			if (activity.isFinishing() || activity.isDestroyed() || !activity.getClass().getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || activity == caller && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
				for (ActivityController<? extends Activity> above : screens.subList(i + 1, screens.size())) {
					above.get().finish();
				}
				screens.get(i).newIntent(intent);
				return true;
			}
		}
		return false;
	}

	/** The top screen that is still open. */
	public Activity front() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity activity = screens.get(i).get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				return activity;
			}
		}
		return null;
	}

	private ActivityController<? extends Activity> screenOf(Activity activity) {
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get() == activity) {
				return screen;
			}
		}
		throw new IllegalStateException("not a screen: " + activity);
	}

	// a service object whose binder is handed to bindService, created once the app starts it
	private void prepareService() {
		if (service == null || destroyed) {
			Intent intent = new Intent(app, DialerService.class);
			service = Robolectric.buildService(DialerService.class, intent);
			serviceCreated = false;
			destroyed = false;
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), service.get().onBind(intent));
		}
	}

	private void createStartedService() {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			prepareService();
			if (!serviceCreated) {
				serviceCreated = true;
				service.create();
			}
			service.withIntent(started).startCommand(0, 1);
		}
	}

	/** The user leaves for another app's screen and comes back: the front screen pauses, stops and resumes. */
	public void leaveAndReturn() {
		ActivityController<? extends Activity> screen = screenOf(front());
		screen.pause().stop();
		idle();
		screen.restart().start().resume();
		idle();
	}

	/** The device turns: the front screen is rebuilt from the state it saved. */
	public void rotate() {
		screenOf(front()).recreate();
		idle();
	}

	/** The outside screen the front screen asked a result of (the phone's contact picker) answers with this data. */
	public void answer(Intent data) {
		Activity asker = front();
		ShadowActivity.IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
		shadowOf(asker).receiveResult(request.intent, Activity.RESULT_OK, data);
		idle();
	}

	/**
	 * The user calls the number with the phone's own dialer: the system's ordered NEW_OUTGOING_CALL
	 * broadcast. Returns the number the phone then calls, or null when an app cancelled the call.
	 */
	public String nativeCall(String number) {
		String[] placed = new String[1];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				placed[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		idle();
		return placed[0];
	}

	/** The network comes or goes; the system tells the app by the connectivity broadcast. */
	public void network(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
		if (serviceCreated) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	// ---- the main looper

	/**
	 * Runs what is due on the main looper, with the clock moved on by the real time that passed;
	 * then does what the system does for the app's requests: opens the screens and the service it
	 * started, delivers results, destroys finished screens, and destroys the service once it is
	 * stopped and no screen binds it.
	 */
	public void idle() {
		long now = Clock.systemUTC().millis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			long time = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.triggerAtTime <= time) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		createStartedService();
		// the screens asked for, in the order they were asked for (Robolectric hands the newest first)
		for (List<Intent> started = new ArrayList<>(); ; started.clear()) {
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			if (started.isEmpty()) {
				break;
			}
			for (Intent next : started) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					launch(next);
				} else {
					outside.add(next);
				}
			}
		}
		for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
			Activity activity = screen.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				if (activity instanceof TabActivity) {
					HostTabHost.of(activity).destroyChildren();
				}
				if (!paused.remove(activity)) {
					screen.pause();
				}
				screen.stop().destroy();
				Activity caller = resultTo.remove(activity);
				if (caller != null && !caller.isDestroyed()) {
					shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
			}
		}
		// the screen that comes to the front again resumes
		Activity front = front();
		if (front != null && paused.remove(front)) {
			screenOf(front).resume();
		}
		if (serviceCreated && !destroyed && root() == null
				&& (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
			destroyService();
		}
	}

	private void destroyService() {
		destroyed = true;
		service.destroy();
		// the service's clean-up (the provider's threads) runs on; the next service waits for it
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("CleanupThread")) {
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** The end of the run: open screens close and the service is destroyed, its clean-up waited for. */
	public void stop() {
		for (ActivityController<? extends Activity> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.get().finish();
			}
		}
		idle();
		if (serviceCreated && !destroyed) {
			destroyService();
		}
		if (switchServer != null) {
			switchServer.stop();
		}
		// the top-up engine's readers end with their connections, closed by now: no later run hears of them
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("TopUpEngine$ResponseListenerThread")) {
				try {
					thread.join(5000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (BroadcastReceiver receiver : listeners) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
	}

	/** Idles until the condition holds; false when the time is up first. */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = Clock.systemUTC().millis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (Clock.systemUTC().millis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		if (!await(condition, timeoutMillis)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	// ---- the screen

	/** The text a screen's view shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first view of that type in the tree (a dialog's input field). */
	public static <T extends View> T find(View view, Class<T> type) {
		return type.cast(first(view, type::isInstance));
	}

	/** The user taps the screen's button that shows this text. */
	public static void tap(Activity activity, String label) {
		View button = first(activity.getWindow().getDecorView(), view -> view instanceof TextView && view.isClickable() && ((TextView) view).getText().toString().equals(label));
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		button.performClick();
	}

	private static View first(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = first(group.getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The drawable resource a view's background was made from (the registration icon's state); 0 before the view is there. */
	public static int backgroundOf(Activity activity, int id) {
		return backgroundOf(activity.getWindow().getDecorView(), id);
	}

	public static int backgroundOf(View parent, int id) {
		View view = parent.findViewById(id);
		android.graphics.drawable.Drawable background = view == null ? null : view.getBackground();
		return background == null ? 0 : shadowOf(background).getCreatedFromResId();
	}

	/** Every value of the key that the app broadcasts to the dial pad from now on, in order. */
	public List<String> dialPadValues(String key) {
		List<String> values = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(key)) {
					values.add(String.valueOf(intent.getExtras().get(key)));
				}
			}
		};
		listeners.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		return values;
	}

	/** Draws the view at the screen's size (NATIVE graphics) into a PNG file. */
	public static void capture(View view, File file) {
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
