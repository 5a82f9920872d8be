/*
 * Drives the book page under Robolectric. Each test seeds the backend with users and sales, logs a
 * buyer in and reaches the page through search. It then checks what the page shows and how the
 * backend's sale and user records change after taps and dialog answers. openHobbit builds the
 * shared fixture and keeps the seller, buyer and listed sale in fields, so tests can assert on
 * those records directly. Failures are simulated by adding request paths to backend.failing, which
 * is cleared before the next step expects success.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BookPageTest extends AppTest {

	/**
	 * Set by openHobbit. The page's purchases and bookings show up on these backend records, so
	 * tests assert on them instead of reading the server replies.
	 */
	Backend.User carla, dario;
	Backend.Sale hobbit;

	/** Dario finds Carla's Hobbit by search and opens its page. */
	BookPageAct openHobbit(boolean acceptCredits, int darioCredits) {
		carla = user("Carla", "carla@example.it", "x", 0);
		dario = user("Dario", "dario@example.it", "x", darioCredits);
		// A second sale by the same seller, already reviewed with rating 4 and one comment and
		// bought by another user, gives the page its seller rating and its single feedback row.
		Backend.Sale reviewed = sale(carla, "9780451524935", 6, 45.46, 9.19);
		reviewed.status = "REVIEWED";
		reviewed.buyerId = "u-Someone";
		reviewed.rating = 4;
		reviewed.feedback = "Libro come nuovo";
		// The sale under test is priced 8. With acceptCredits set, the page's price text ends in
		// "8 crediti" and a purchase costs 8 credits.
		hobbit = sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		hobbit.acceptCredits = acceptCredits;
		hobbit.state = 2;
		hobbit.urlImages.add("http://img.livroc.example/img/upload-second.jpg");
		loggedInAs(dario);
		SearchAct search = open(SearchAct.class);
		// Only one row is expected because the reviewed sale is not listed, so row 0 is the
		// Hobbit.
		waitFor(() -> SearchTest.count(search) == 1);
		row(list(search), 0).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		return next(search, BookPageAct.class);
	}

	@Test
	public void detailsPhotosAndSellerFeedback() {
		BookPageAct page = openHobbit(false, 0);
		assertEquals("The Hobbit", text(page, R.id.title));
		assertEquals("J.R.R. Tolkien", text(page, R.id.authors));
		assertEquals("2012 - Houghton Mifflin Harcourt", text(page, R.id.publisher));
		assertEquals(str(R.string.UsedPlus), text(page, R.id.condition));
		assertEquals(str(R.string.Instruction), text(page, R.id.category));
		assertEquals(str(R.string.No), text(page, R.id.support));
		assertEquals("Bilbo Baggins lascia la sua casa per un viaggio con tredici nani.", text(page, R.id.description));
		// The rating comes from the reviewed sale set up in openHobbit. A delta of 0 demands
		// exactly 4.
		assertEquals(4, ((RatingBar) page.findViewById(R.id.ratingBar1)).getRating(), 0);

		ViewGroup feedback = (ViewGroup) page.findViewById(R.id.feedbacklistlayout);
		waitFor(() -> feedback.getChildCount() == 1);
		assertEquals("Libro come nuovo", text(page, R.id.feedbackComment));

		ViewGroup photos = (ViewGroup) page.findViewById(R.id.imagescroller);
		assertEquals(3, photos.getChildCount());
		// The photo is tapped only after every image has loaded, so the full-screen pager has all
		// its pictures. Back then hides the pager instead of leaving the page.
		waitFor(() -> page.imageLoadcompleted);
		photos.getChildAt(2).performClick();
		View pager = page.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		page.onBackPressed();
		assertEquals(View.INVISIBLE, pager.getVisibility());

		// a photo that fails to download stays empty, and the page waits no more for it
		backend.failing.add("/img/upload-second");
		BookPageAct again = open(BookPageAct.class, page.getIntent());
		waitFor(() -> true);
		assertFalse(again.imageLoadcompleted);
		assertNull(again.currentBook.BitmapArray[1]);
	}

	@Test
	public void contactTheSellerBooksTheBook() {
		BookPageAct page = openHobbit(false, 0);
		// Booking without credits goes through a ContactMsg confirmation. Accepting it opens the
		// chat and marks the backend sale BOOKED with this buyer's id.
		click(page, R.id.contact);
		assertEquals(str(R.string.ContactMsg), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(PrivateMsgAct.class.getName(), started(page).getComponent().getClassName());
		assertEquals("BOOKED", hobbit.status);
		assertEquals(dario.id, hobbit.buyerId);
	}

	@Test
	public void payWithCreditsAndWithTooFew() {
		// The buyer has 5 credits and the book costs 8. Since 5 < 8, the purchase is refused with
		// a toast, the credit screen opens instead, and the sale stays NEW.
		BookPageAct poor = openHobbit(true, 5);
		assertTrue(text(poor, R.id.price).endsWith("| 8 crediti"));
		click(poor, R.id.contact);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(poor).peekNextStartedActivity() != null);
		assertEquals(str(R.string.NoCreditBookPageAct), ShadowToast.getTextOfLatestToast());
		assertEquals(CreditAct.class.getName(), started(poor).getComponent().getClassName());
		assertEquals("NEW", hobbit.status);

		// Sets both the backend balance and the app's cached My_Credit, so client and server agree
		// on 10 credits, which is enough for a price of 8.
		dario.credit = LivrocApp.My_Credit = 10;
		// a failing server: the purchase is told as failed and the credits stay
		backend.failing.add("/rest/service/applyCreditsForBook");
		// Each attempt opens a fresh page from the same intent, so no dialog or state carries over
		// from the previous one.
		BookPageAct failing = open(BookPageAct.class, poor.getIntent());
		click(failing, R.id.contact);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> str(R.string.ErrorBookPageAct).equals(toast()));
		assertNull(started(failing));
		// A failed purchase leaves the cached balance at 10 and starts no screen.
		assertEquals(10, LivrocApp.My_Credit);
		backend.failing.clear();

		BookPageAct page = open(BookPageAct.class, poor.getIntent());
		click(page, R.id.contact);
		// With credits accepted, the purchase dialog opens with rb_second already checked, so
		// confirming it pays in credits.
		assertTrue(((RadioButton) alert().findViewById(R.id.rb_second)).isChecked());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(SearchAct.class.getName(), started(page).getComponent().getClassName());
		// Paying 8 credits: the buyer goes from 10 to 2, both in the app and on the backend, and
		// the seller goes from 0 to 8. The sale becomes HALF_SOLD and the app returns to search.
		assertEquals(2, LivrocApp.My_Credit);
		assertEquals(2, dario.credit);
		assertEquals(8, carla.credit);
		assertEquals("HALF_SOLD", hobbit.status);
	}
}
