/*
 * Checks the rules and edge cases the screens depend on. These are the search request built from
 * filters, order and query; paging with retry and end detection; the book page's contact button
 * for each sale status and viewer; the seller's own book; failed and offline logins; image
 * downloads and the disk cache; Book's bundle round trip; and list rows that are reused or tapped
 * during a reload. Search checks read the request paths the backend recorded, and page builds a
 * Book by hand so a book page can open on any status, seller and viewer.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest extends AppTest {

	/**
	 * Keeps the recorded search requests in the order they were made.
	 */
	List<String> searches() {
		List<String> all = new ArrayList<String>();
		for (String r : backend.requests) if (r.startsWith("/rest/service/search?")) all.add(r);
		return all;
	}

	/**
	 * Callers first wait for at least one search, since get(-1) on an empty list would throw.
	 */
	String lastSearch() {
		List<String> all = searches();
		return all.get(all.size() - 1);
	}

	static Dialog filter(SearchAct s) {
		click(s, R.id.Filter);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * CompoundButton covers both the radio buttons and the check boxes of the dialogs.
	 */
	static void check(Dialog d, int id, boolean checked) {
		((android.widget.CompoundButton) d.findViewById(id)).setChecked(checked);
	}

	@Test
	public void filtersOrdersAndQueryMakeTheSearch() {
		// The GPS fix supplies lat and lon. The first search uses distance 100, limit 20, start 0
		// and order 0 without any filter being touched.
		fix(45.46, 9.19);
		SearchAct s = open(SearchAct.class);
		waitFor(() -> searches().size() == 1);
		assertTrue(lastSearch(), lastSearch().contains("lat=45.46&lon=9.19&distance=100&limit=20&start=0&order=0&clientType=android"));

		Dialog f = filter(s);
		check(f, R.id.radio1, true);
		check(f, R.id.included, false);
		check(f, R.id.Instruction, false);
		((SeekBar) f.findViewById(R.id.seekBar1)).setProgress(30);
		f.findViewById(R.id.Update).performClick();
		waitFor(() -> searches().size() == 2);
		assertTrue(lastSearch(), lastSearch().contains("distance=30&limit=20&start=0&order=0&state=0&digitalMedia=1&category=1&"));

		// With radio5 no state parameter appears between order and digitalMedia, and the flipped
		// boxes send 0 for both flags.
		f = filter(s);
		check(f, R.id.radio5, true);
		check(f, R.id.included, true);
		check(f, R.id.notincluded, false);
		check(f, R.id.Instruction, true);
		check(f, R.id.FreeTime, false);
		f.findViewById(R.id.Update).performClick();
		waitFor(() -> searches().size() == 3);
		assertTrue(lastSearch(), lastSearch().contains("order=0&digitalMedia=0&category=0&"));

		// Each pair is a radio id in the order dialog and the order value the search must then
		// carry. n is taken before Update so each wait expects exactly one new search.
		int[][] orders = { { R.id.radio3, 3 }, { R.id.radio4, 5 }, { R.id.radio1, 0 } };
		for (int[] o : orders) {
			click(s, R.id.Order);
			Dialog d = ShadowDialog.getLatestDialog();
			((RadioButton) d.findViewById(o[0])).setChecked(true);
			int n = searches().size();
			d.findViewById(R.id.Update).performClick();
			waitFor(() -> searches().size() == n + 1);
			assertTrue(lastSearch(), lastSearch().contains("&order=" + o[1] + "&"));
		}

		((EditText) s.findViewById(R.id.ViewLayout).findViewById(R.id.Search)).setText("Harper Lee\n");
		waitFor(() -> lastSearch().contains("&query=Harper+Lee&"));
	}

	@Test
	public void pagingAsksAFailedPageAgainAndStopsAfterAnEmptyOne() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		// 22 sales against a page limit of 20, so the first page shows 20 rows and one more page
		// holds the other 2.
		for (int i = 0; i < 22; i++) sale(carla, SearchTest.ORWELL, 5 + i, 45.46, 9.19);
		SearchAct s = open(SearchAct.class);
		waitFor(() -> SearchTest.count(s) == 20);
		backend.failing.add("/rest/service/search");
		// Only the view for row 19 is built, without a click. That is what asks for the next page,
		// and this first request fails.
		row(list(s), 19);
		waitFor(() -> !s.searching);
		assertEquals(str(R.string.ErrorBookPageAct), toast());
		backend.failing.clear();
		// Building the same row again asks for the failed page again, start=20, and its 2 rows
		// bring the list to 22.
		row(list(s), 19);
		waitFor(() -> SearchTest.count(s) == 22);
		assertTrue(lastSearch().contains("&start=20&"));
		// Reaching the last row asks for start=40, which comes back empty. isStillSearchable then
		// goes false, and later views of that row send no request.
		row(list(s), 21);
		waitFor(() -> lastSearch().contains("&start=40&") && !s.searching);
		waitFor(() -> !s.isStillSearchable);
		int n = searches().size();
		row(list(s), 21);
		assertEquals(n, searches().size());
		assertEquals(22, SearchTest.count(s));
	}

	/** A book's page opened on a book in the given status, seen by the given user. */
	BookPageAct page(String status, Backend.User seller, Backend.User buyer, Backend.User me, boolean acceptCredits) {
		Backend.Sale sale = sale(seller, SearchTest.HOBBIT, 8, 45.46, 9.19);
		sale.status = status;
		sale.acceptCredits = acceptCredits;
		// The Book is built by hand instead of through search, so the page opens on a fixed
		// status, seller and viewer. A null buyer becomes the empty id.
		Book b = new Book();
		b.id = sale.id;
		b.Title = "The Hobbit";
		b.Author = new String[] { "J.R.R. Tolkien" };
		b.ISBN = SearchTest.HOBBIT;
		b.image = "http://img.livroc.example/img/cover-" + SearchTest.HOBBIT + ".png";
		b.Status = status;
		b.sellerId = seller.id;
		b.buyerId = buyer == null ? "" : buyer.id;
		b.acceptCredits = acceptCredits;
		b.credits = 8;
		loggedInAs(me);
		return open(BookPageAct.class, new Intent().putExtra("book", b.getBundle()));
	}

	@Test
	public void theContactButtonFollowsTheStatus() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		Backend.User dario = user("Dario", "dario@example.it", "x", 0);
		// Each case gives a status, the viewer, the contact label expected or null for a hidden
		// button, and the iAmSeller value the chat must get or null when tapping is not checked.
		Object[][] cases = {
				{ "BOOKED", carla, str(R.string.Chat), true },
				{ "HALF_SOLD", dario, str(R.string.Chat), false },
				{ "TO_REVIEW", dario, str(R.string.SendFeedBack), null },
				{ "TO_REVIEW", carla, null, null },
				{ "SELLER_NOTIFIED", dario, null, null },
				{ "REVIEWED", dario, null, null } };
		for (Object[] c : cases) {
			BookPageAct p = page((String) c[0], carla, dario, (Backend.User) c[1], false);
			View contact = p.findViewById(R.id.contact);
			// Names the case in every assertion message, so a failure shows which status and
			// viewer broke.
			String label = c[0] + " as " + ((Backend.User) c[1]).name;
			if (c[2] == null) {
				assertEquals(label, View.GONE, contact.getVisibility());
				continue;
			}
			assertEquals(label, c[2], text(p, R.id.contactText));
			if (c[3] != null) {
				click(p, R.id.contact);
				Intent chat = started(p);
				assertEquals(label, PrivateMsgAct.class.getName(), chat.getComponent().getClassName());
				assertEquals(label, c[3], chat.getBooleanExtra("iAmSeller", false));
			}
		}
	}

	@Test
	public void theSellerCannotBookOrBuyTheirOwnBook() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 20);
		// The seller views their own NEW book. Booking it ends in the YouAreTheSeller alert, and
		// buying it with credits ends in the OwnerBookPageAct toast. Their 20 credits stay at 20
		// in the app and on the backend, and no screen starts.
		BookPageAct contact = page("NEW", carla, null, carla, false);
		click(contact, R.id.contact);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> str(R.string.YouAreTheSeller).equals(alertText()));

		BookPageAct buy = page("NEW", carla, null, carla, true);
		click(buy, R.id.contact);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> str(R.string.OwnerBookPageAct).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, carla.credit);
		assertEquals(20, LivrocApp.My_Credit);
		assertNull(started(buy));
	}

	@Test
	public void offlineShowsNoConnectionAndAFailingServerAnError() {
		Backend.User anna = user("Anna", "anna@example.it", "segreta", 0);
		LoginAct login = open(LoginAct.class);
		type(login, R.id.emailedit, "anna@example.it");
		type(login, R.id.passedit, "segreta");
		// a reply that lacks a field
		anna.name = null;
		click(login, R.id.Login);
		waitFor(() -> str(R.string.ErrorBookPageAct).equals(toast()));
		assertFalse(LivrocApp.loggedIn);
		ShadowToast.reset();

		// Routes https through port 1 on the loopback address, so the login request cannot
		// connect.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		click(login, R.id.Login);
		waitFor(() -> !login.dialog.isShowing());
		// The latest dialog is still the progress dialog, so the failure raised no further alert,
		// only the toast.
		assertTrue(alert() instanceof android.app.ProgressDialog);
		assertEquals(str(R.string.ErrorBookPageAct), toast());
		assertFalse(LivrocApp.loggedIn);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the login shows the NoConnection alert instead of the error
		// toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(login, R.id.Login);
		waitFor(() -> str(R.string.NoConnection).equals(alertText()));
		assertFalse(LivrocApp.loggedIn);
	}

	@Test
	public void aCoverArrivingAfterTheListDroppedItsBookIsIgnored() throws Exception {
		Book b = new Book();
		b.image = "http://img.livroc.example/img/cover-" + SearchTest.HOBBIT + ".png";
		android.widget.ImageView cover = new android.widget.ImageView(RuntimeEnvironment.getApplication());
		b.downloadImage(cover);
		while (!quiet()) Thread.sleep(20);
		b.clear();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(cover.getDrawable());
	}

	@Test
	public void aBookKeepsItsMessageThroughABundle() {
		Book b = new Book();
		b.Title = "1984";
		b.Author = new String[] { "George Orwell" };
		// Arrays, including a null inner photo entry, must survive getBundle and createFromBundle
		// unchanged.
		b.usedPrice = new double[] { 7, 5, 3.5, 2 };
		b.BitmapArray = new byte[][] { { 1, 2 }, null };
		b.Msg = new LivrocMsg();
		b.Msg.Msg = "Ciao";
		b.Msg.Date = "01/02/26 9:30";
		b.Msg.Title = "Dario";
		b.Msg.isMine = true;
		Book copy = Book.createFromBundle(b.getBundle());
		assertEquals("George Orwell", copy.Author[0]);
		assertEquals(3.5, copy.usedPrice[2], 0);
		assertArrayEquals(new byte[] { 1, 2 }, copy.BitmapArray[0]);
		assertNull(copy.BitmapArray[1]);
		assertEquals("Ciao", copy.Msg.Msg);
		assertEquals("01/02/26 9:30", copy.Msg.Date);
		assertEquals("Dario", copy.Msg.Title);
		assertTrue(copy.Msg.isMine);
		// A book without a message comes back with a null Msg, not an empty one.
		assertNull(Book.createFromBundle(new Book().getBundle()).Msg);
	}

	@Test
	public void aRowTappedWhileANewSearchLoadsOpensItsOwnBook() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		sale(carla, SearchTest.GATSBY, 3, 45.46, 9.19);
		sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		SearchAct s = open(SearchAct.class);
		waitFor(() -> SearchTest.count(s) == 2);
		String second = SearchTest.book(s, 1).Title;
		// Update starts a new search, and the tap on row 1 happens while it loads. The started
		// page must carry the title that row showed before the reload.
		click(s, R.id.Order);
		ShadowDialog.getLatestDialog().findViewById(R.id.Update).performClick();
		row(list(s), 1).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(second, Book.createFromBundle(started(s).getBundleExtra("book")).Title);
	}

	@Test
	public void aRecycledRowShowsNoOtherBooksCode() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		sale(carla, SearchTest.GATSBY, 3, 45.46, 9.19);
		sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		SearchAct s = open(SearchAct.class);
		waitFor(() -> SearchTest.count(s) == 2);
		// Giving the first book a code shows its code layout. Reusing that same view for row 1,
		// which has no code, must hide it again.
		SearchTest.book(s, 0).code = "123456";
		View first = row(list(s), 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.codelayout).getVisibility());
		View again = list(s).getAdapter().getView(1, first, list(s));
		assertEquals(View.GONE, again.findViewById(R.id.codelayout).getVisibility());
	}

	@Test
	public void aBookWithoutMorePhotosOpensItsCoverFullScreen() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		BookPageAct p = page("NEW", carla, null, user("Dario", "dario@example.it", "x", 0), false);
		// The page holds only the cover. Once it has loaded, tapping it opens the pager.
		waitFor(() -> p.currentBook.bitmap != null);
		((ViewGroup) p.findViewById(R.id.imagescroller)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.pager).getVisibility());
	}

	static File cacheFolder() {
		return new File(Environment.getExternalStorageDirectory() + "/android/data/com.dalvoria.livroc/Cache/");
	}

	@Test
	public void imagesStayInMemoryWhereNoCacheFolderCanBeMade() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A plain file named "android" at the storage root blocks the cache folder's path. The
		// cover must still be shown, held in memory, and no folder is made.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "android").createNewFile());
		Book b = new Book();
		b.image = "http://img.livroc.example/img/cover-" + SearchTest.HOBBIT + ".png";
		ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
		b.downloadImage(cover);
		waitFor(() -> cover.getDrawable() != null);
		assertFalse(cacheFolder().exists());
	}

	@Test
	public void aDownloadCutShortLeavesNoCachedFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the storage root 100000 free and available blocks, so lack of room does not stop
		// caching.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// a server that sends part of a picture, then drops the connection
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		java.util.concurrent.atomic.AtomicBoolean sent = new java.util.concurrent.atomic.AtomicBoolean();
		new Thread(() -> {
			try (Socket c = server.accept()) {
				c.getInputStream().read(new byte[4096]);
				// Sends one chunk of 10 bytes (hex "a") with no closing zero chunk, then the
				// socket closes, so the body ends early.
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
				sent.set(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		Book b = new Book();
		b.image = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
		b.downloadImage(new ImageView(RuntimeEnvironment.getApplication()));
		waitFor(sent::get);
		server.close();
		// The cache folder exists but holds no cut.png, so a partial download is not kept as a
		// cached file.
		assertTrue(cacheFolder().isDirectory());
		assertFalse(new File(cacheFolder(), "cut.png").exists());
	}
}
