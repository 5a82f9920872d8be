/*
 * Base of the app tests: each test gets a fresh backend, a cleared location, and an exception
 * handler that records crashes of background threads. Helpers open screens the way Android would,
 * click and type into views, and read alerts, toasts, lists and the sliding menu. Other helpers
 * seed users and sales in the backend. waitFor drives the main looper and waits for AsyncTask
 * work. After each test, no crash may have been recorded, and no plain request may carry a
 * password or session.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoria.livroc.backend.Backend;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in for each test and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Backend backend;

	/** What ended a background thread of the app: on a device, the app would have crashed. */
	static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		backend.start();
		// The position is static in LivrocApp and would otherwise carry over from an earlier test.
		LivrocApp.My_lat = LivrocApp.My_lon = null;
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopBackend() {
		// background requests of this test end in it, not in the next one
		waitFor(() -> true);
		backend.stop();
		ParseReset.reset();
		// Fails the test on any recorded crash, then on any plain request that shows password= or
		// sessionToken=.
		assertTrue("crashed: " + crashes, crashes.isEmpty());
		for (String r : backend.plain) {
			assertFalse("a password or session in the clear: " + r, r.contains("password=") || r.contains("sessionToken="));
		}
	}

	/** Lets background requests end and runs what they post, until the condition holds and nothing runs. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs what is posted to the main thread, then checks. The second idle and quiet check
			// catch work that the first round started, such as a task launched by code that idle
			// ran. The loop gives up after 15 seconds, polling every 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet() && condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (quiet()) return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static boolean quiet() {
		// Counts running and queued tasks of the pool that AsyncTask work runs on.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	Backend.User user(String name, String email, String password, int credit) {
		Backend.User u = new Backend.User();
		// Ids are "u-" followed by the name, so two users with the same name replace each other in
		// the map.
		u.id = "u-" + name;
		u.name = name;
		u.email = email;
		u.password = password;
		u.credit = credit;
		backend.users.put(u.id, u);
		return u;
	}

	/** The app's state after that user logged in. */
	void loggedInAs(Backend.User u) {
		// A fresh random session per call; only the in-memory statics are set, and nothing is
		// saved to preferences.
		u.session = UUID.randomUUID().toString();
		LivrocApp.My_Id = u.id;
		LivrocApp.My_Email = u.email;
		LivrocApp.My_Name = u.name;
		LivrocApp.My_Session = u.session;
		LivrocApp.My_Credit = u.credit;
		LivrocApp.loggedIn = true;
	}

	Backend.Sale sale(Backend.User seller, String isbn, double price, double lat, double lon) {
		Backend.Sale s = new Backend.Sale();
		// With two sales already stored and ISBN 123, the id is "b-2-123".
		s.id = "b-" + backend.sales.size() + "-" + isbn;
		s.isbn = isbn;
		s.sellerId = seller.id;
		s.price = price;
		s.lat = lat;
		s.lon = lon;
		s.state = 1;
		s.digitalMedia = 1;
		s.urlImages.add("http://img.livroc.example/img/upload-" + s.id + ".jpg");
		backend.sales.put(s.id, s);
		return s;
	}

	static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		// Idling lets the app's location callback and what it posts run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Opens the screen that the activity started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Takes the next recorded start, asserts that it targets the expected class, and builds
		// the screen from that intent so its extras arrive.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + i, i != null && i.getComponent().getClassName().equals(screen.getName()));
		return open(screen, i);
	}

	static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	static void click(Activity a, int id) {
		// performClick is true only when a click listener ran, so a view without one fails here.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText fires the views' TextWatchers, as typing does.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alertText() {
		AlertDialog d = alert();
		// Null before any alert was shown; otherwise the message of the latest alert.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Presses a button of the latest alert (DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL). */
	static void press(int which) {
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListBook);
	}

	/** The rows of a list, laid out as the screen shows them. */
	static View row(ListView l, int position) {
		// A null convertView makes the adapter build a fresh row.
		return l.getAdapter().getView(position, null, l);
	}

	/** The titles of the screen's sliding menu. */
	static List<String> menu(Activity a) {
		// The sliding menu's list uses the platform list id; each title is read from the row_title
		// view of a freshly built row.
		ListView l = (ListView) a.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(l, i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
