package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class SellTest extends AppTest {

	/** The camera writes its picture where the app asked, then answers OK. */
	static void takePhoto(Activity a) throws Exception {
		Intent camera = started(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static void choose(int item) {
		shadowOf(alert()).clickOnItem(item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void sellABookFromItsIsbn() throws Exception {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		loggedInAs(carla);
		fix(45.4642, 9.19);
		SoldAct sold = open(SoldAct.class);
		click(sold, R.id.selectbook);
		Intent toIsbn = started(sold);
		ISBNAct isbn = open(ISBNAct.class, toIsbn);

		// Enter starts one search, and typing on starts no other
		type(isbn, R.id.ISBNedit, "978-0000000000\n");
		waitFor(() -> str(R.string.ISBNNotFound).equals(alertText()));
		((EditText) isbn.findViewById(R.id.ISBNedit)).append("1");
		waitFor(() -> true);
		assertEquals(1, backend.requests.stream().filter(r -> r.startsWith("/rest/service/searchBook")).count());

		// a failing server, or a cover that cannot be downloaded: the screen is freed and says so
		for (String path : new String[] { "/rest/service/searchBook", "/img/cover-" }) {
			backend.failing.add(path);
			type(isbn, R.id.ISBNedit, "978-0-547-92822-7");
			click(isbn, R.id.Magnify);
			waitFor(() -> !isbn.dialog.isShowing());
			assertEquals(str(R.string.ErrorBookPageAct), toast());
			assertNull(started(isbn));
			backend.failing.clear();
		}

		type(isbn, R.id.ISBNedit, "978-0-547-92822-7");
		click(isbn, R.id.Magnify);
		waitFor(() -> shadowOf(isbn).peekNextStartedActivity() != null);
		Intent typed = started(isbn);
		assertEquals("The Hobbit", Book.createFromBundle(typed.getBundleExtra("book")).Title);

		click(isbn, R.id.ISBNread);
		Intent scan = started(isbn);
		zBarCameraActivity scanner = open(zBarCameraActivity.class, scan);
		type(scanner, R.id.barcode, "9780547928227");
		click(scanner, R.id.barcode_ok);
		shadowOf(isbn).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		waitFor(() -> shadowOf(isbn).peekNextStartedActivity() != null);
		Intent toSell = started(isbn);
		BookSellPageAct page = open(BookSellPageAct.class, toSell);
		assertEquals("The Hobbit", text(page, R.id.title));

		ViewGroup photos = (ViewGroup) page.findViewById(R.id.imagescroller);
		photos.getChildAt(1).performClick();
		choose(1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started(page).getData());

		// the photo does not reach the server (no upload address, no answer to the upload): told, not kept
		for (String path : new String[] { "/rest/upload/generateUploadUrl", "/rest/upload/post/" }) {
			ShadowToast.reset();
			backend.failing.add(path);
			photos.getChildAt(1).performClick();
			choose(0);
			takePhoto(page);
			waitFor(() -> !page.uploadqueue.contains(false));
			assertEquals(str(R.string.ErrorBookPageAct), toast());
			assertTrue(page.UploadedImageUrl.isEmpty());
			backend.failing.clear();
		}
		photos.getChildAt(1).performClick();
		choose(0);
		takePhoto(page);
		waitFor(() -> page.uploadqueue.size() == 3 && !page.uploadqueue.contains(false));
		assertEquals(1, backend.pictures.size());

		click(page, R.id.condition);
		choose(0);
		assertEquals(str(R.string.New), text(page, R.id.condition));
		click(page, R.id.category);
		choose(1);
		click(page, R.id.support);
		choose(0);
		click(page, R.id.cb_credit);
		press(AlertDialog.BUTTON_NEUTRAL);
		click(page, R.id.price);
		((EditText) shadowOf(alert()).getView()).setText("9,50");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Vale 9 crediti", text(page, R.id.tv_credits));

		click(page, R.id.position);
		Dialog map = ShadowDialog.getLatestDialog();
		assertEquals("45.4642", ((EditText) map.findViewById(R.id.map_lat)).getText().toString());
		((EditText) map.findViewById(R.id.map_lat)).setText("45.07");
		((EditText) map.findViewById(R.id.map_lng)).setText("7.69");
		map.findViewById(R.id.map_ok).performClick();
		assertEquals(str(R.string.Setted), text(page, R.id.position));

		click(page, R.id.sell);
		waitFor(page::isFinishing);
		Backend.Sale s = backend.sales.values().iterator().next();
		assertEquals("9780547928227", s.isbn);
		assertEquals(carla.id, s.sellerId);
		assertEquals(9.5, s.price, 0);
		assertEquals(0, s.state);
		assertEquals(1, s.category);
		assertEquals(0, s.digitalMedia);
		assertTrue(s.acceptCredits);
		assertEquals(45.07, s.lat, 0);
		assertEquals(7.69, s.lon, 0);
		assertEquals(1, s.urlImages.size());
		assertTrue(s.urlImages.get(0).matches("http://127\\.0\\.0\\.1:\\d+/img/upload-\\d+\\.jpg"));

		// the result goes back through ISBNAct to My books, which shows the book on sale
		shadowOf(isbn).receiveResult(toSell, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertTrue(isbn.isFinishing());
		assertTrue(shadowOf(isbn).getResultIntent().getBooleanExtra("resell", false));
		shadowOf(sold).receiveResult(toIsbn, shadowOf(isbn).getResultCode(), shadowOf(isbn).getResultIntent());
		waitFor(() -> list(sold).getAdapter() != null && list(sold).getAdapter().getCount() == 1);
		assertEquals("The Hobbit", ((android.widget.TextView) row(list(sold), 0).findViewById(R.id.title)).getText());
	}

	@Test
	public void gpsOffSellFlowReachesIsbnOnceAFixArrives() {
		loggedInAs(user("Carla", "carla@example.it", "x", 0));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SoldAct sold = open(SoldAct.class);
		click(sold, R.id.selectbook);
		assertEquals(str(R.string.GpsDisabledMust), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(sold).getAction());

		// back from the settings with the GPS on: the screen waits for a position
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sold.onRestart();
		assertNull(started(sold));
		fix(45.4642, 9.19);
		Intent next = started(sold);
		assertEquals(ISBNAct.class.getName(), next.getComponent().getClassName());
		assertEquals("45.4642", LivrocApp.My_lat);
		assertEquals(9.19, LivrocApp.My_lonD, 0);
		fix(45.5, 9.2);
		assertNull(started(sold));
		// the 30-second wait for a position ended with the fix: no alert comes after it
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		assertNotEquals(str(R.string.GpsWontWork), alertText());
	}

	@Test
	public void aBookWithNoPagesToPhotographSells() {
		loggedInAs(user("Carla", "carla@example.it", "x", 0));
		fix(45.4642, 9.19);
		ISBNAct isbn = open(ISBNAct.class);
		type(isbn, R.id.ISBNedit, "9780141439471");
		click(isbn, R.id.Magnify);
		waitFor(() -> shadowOf(isbn).peekNextStartedActivity() != null);
		BookSellPageAct page = open(BookSellPageAct.class, started(isbn));
		assertEquals("Frankenstein", text(page, R.id.title));
		click(page, R.id.support);
		choose(1);
		click(page, R.id.price);
		((EditText) shadowOf(alert()).getView()).setText("4");
		press(AlertDialog.BUTTON_POSITIVE);
		click(page, R.id.sell);
		waitFor(page::isFinishing);
		Backend.Sale s = backend.sales.values().iterator().next();
		assertEquals("9780141439471", s.isbn);
		assertTrue(s.urlImages.isEmpty());
	}
}
