/*
 * Tests how the app is entered and how it moves between screens. It covers which activity is the
 * launcher, where each home menu row leads when logged out and when logged in, the asset pages
 * behind terms and privacy, and how push notification payloads are routed. menu opens the home
 * side menu, taps one row and returns the intent it started, or null. pushOpened hands a payload
 * to AzaParse and opens the LoginAct it starts, which then routes by the payload's type.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvoria.livroc.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends AppTest {

	/**
	 * Row positions in the home menu ListView, used as the item argument of menu.
	 */
	static final int HOME = 1, SEARCH = 2, SELL = 3, MESSAGES = 4, ACCOUNT = 6, INVITE = 7, TERMS = 8, PRIVACY = 9;

	/** The launcher opens home; a tap on a menu item, and the screen it starts. */
	static Intent menu(LivrocAct home, int item) {
		click(home, R.id.button_menu);
		ListView menu = (ListView) home.findViewById(android.R.id.list);
		row(menu, item).performClick();
		// Null when the tap started no screen, as for HOME tapped on the home screen itself.
		return started(home);
	}

	static String screen(Intent i) {
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void launcherAndMenuWhenLoggedOut() {
		// The launcher intent is resolved through the package manager, so this checks the
		// manifest's launcher entry, not just that LivrocAct opens.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalvoria.livroc");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(LivrocAct.class.getName(), info.activityInfo.name);
		LivrocAct home = open(LivrocAct.class);
		assertEquals(str(R.string.SellM), text(home, R.id.HomeSell));

		assertNull(menu(home, HOME));
		assertEquals(SearchAct.class.getName(), screen(menu(home, SEARCH)));
		// Opening search starts a new screen on top of home without finishing it.
		assertFalse(home.isFinishing());
		// Logged out, SELL and MESSAGES start nothing and show NotLoggedIn instead. The alert's
		// neutral button leads to LoginAct, while ACCOUNT goes straight to LoginAct.
		for (int item : new int[] { SELL, MESSAGES }) {
			assertNull(menu(home, item));
			assertEquals(str(R.string.NotLoggedIn), alertText());
			press(AlertDialog.BUTTON_NEUTRAL);
			assertEquals(LoginAct.class.getName(), screen(started(home)));
		}
		assertEquals(LoginAct.class.getName(), screen(menu(home, ACCOUNT)));

		// Invite starts a chooser wrapping an inner intent whose text is the Invite string.
		Intent share = menu(home, INVITE);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(str(R.string.Invite), send.getStringExtra(Intent.EXTRA_TEXT));

		// Terms and privacy each load a page bundled in the app's assets into their WebView.
		Help terms = open(Help.class, menu(home, TERMS));
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		Privacy privacy = open(Privacy.class, menu(home, PRIVACY));
		assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
		// a second screen of each kind: the Menu key of the first opens the first one's menu
		Help otherTerms = open(Help.class);
		Privacy otherPrivacy = open(Privacy.class);
		for (android.app.Activity a : new android.app.Activity[] { terms, privacy }) {
			a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			assertTrue(a.findViewById(android.R.id.list).isShown());
		}
		assertFalse(otherTerms.findViewById(android.R.id.list).isShown());
		assertFalse(otherPrivacy.findViewById(android.R.id.list).isShown());

		click(home, R.id.HomeSearch);
		assertEquals(SearchAct.class.getName(), screen(started(home)));
		// The home Sell button follows the same login rule as the menu's SELL row.
		click(home, R.id.HomeSell);
		assertEquals(str(R.string.NotLoggedIn), alertText());
	}

	@Test
	public void menuWhenLoggedIn() {
		// A logged-in user with 4 credits sees "4" in the header, and the guarded items now open
		// their screens directly.
		loggedInAs(user("Anna", "anna@example.it", "x", 4));
		LivrocAct home = open(LivrocAct.class);
		assertEquals("4", text(home, R.id.tv_user_credits));
		assertEquals(SoldAct.class.getName(), screen(menu(home, SELL)));
		assertEquals(PreviewMsgAct.class.getName(), screen(menu(home, MESSAGES)));
		assertEquals(ProfileAct.class.getName(), screen(menu(home, ACCOUNT)));
		click(home, R.id.HomeSell);
		assertEquals(SoldAct.class.getName(), screen(started(home)));
	}

	/** A push notification opened: AzaParse hands its payload to LoginAct, which routes it by type. */
	static android.app.Activity pushOpened(String data) {
		Intent push = new Intent().putExtra("com.parse.Data", data);
		new AzaParse().onPushOpen(RuntimeEnvironment.getApplication(), push);
		// AzaParse starts its activity from the application context, so the intent is taken from
		// the application's queue, not an activity's.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), screen(login));
		return open(LoginAct.class, login);
	}

	@Test
	public void pushTypesReachTheirScreens() throws Exception {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		Backend.Sale s = sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		loggedInAs(carla);

		// Type 0 leads home and finishes the login screen. Type 5 opens the message previews.
		android.app.Activity login = pushOpened("{\"type\":\"0\"}");
		assertEquals(LivrocAct.class.getName(), screen(started(login)));
		assertTrue(login.isFinishing());
		login = pushOpened("{\"type\":\"5\"}");
		assertEquals(PreviewMsgAct.class.getName(), screen(started(login)));

		// Types 3 and 4 carry a sale id. The book is fetched and its page opened with Status =
		// type - 2 (1 and 2) and fromsell set.
		for (int type : new int[] { 3, 4 }) {
			android.app.Activity l = pushOpened(new JSONObject().put("type", "" + type).put("id", s.id).toString());
			waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
			Intent page = started(l);
			assertEquals(BookPageAct.class.getName(), screen(page));
			assertEquals(type - 2, page.getIntExtra("Status", 0));
			assertTrue(page.getBooleanExtra("fromsell", false));
			assertEquals("The Hobbit", Book.createFromBundle(page.getBundleExtra("book")).Title);
		}

		// the book cannot be fetched: the screen closes and says so, it does not stay blank
		backend.failing.add("/rest/service/book/");
		android.app.Activity failed = pushOpened(new JSONObject().put("type", "3").put("id", s.id).toString());
		waitFor(failed::isFinishing);
		assertEquals(str(R.string.ErrorBookPageAct), toast());
		assertNull(started(failed));
		backend.failing.clear();

		// logged out, a push only opens the login screen
		LivrocApp.loggedIn = false;
		login = pushOpened("{\"type\":\"5\"}");
		// Logged out, the login screen starts nothing and keeps its form, with the email field
		// present.
		assertNull(started(login));
		assertNotNull(login.findViewById(R.id.emailedit));
	}
}
