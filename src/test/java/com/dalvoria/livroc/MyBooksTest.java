/*
 * Tests the seller's My books screen, SoldAct, and the book page as reached from it. The screen's
 * Selling, Prenote and Bought tabs each list the sales in matching statuses. From a row the seller
 * can edit a listing, delete it, resell a booked book or mark it sold, and a buyer can send
 * feedback on a book to review. Sales are seeded with sale and then given a buyer and status by
 * boughtBy. Tests compare tab row counts and titles, and read the backend records after each
 * action.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyBooksTest extends AppTest {

	/**
	 * Set by carlaAndDario at the start of each test that uses them.
	 */
	Backend.User carla, dario;

	void carlaAndDario() {
		carla = user("Carla", "carla+libri@example.it", "x", 0);
		dario = user("Dario", "dario@example.it", "x", 0);
	}

	/**
	 * Changes the given sale in place and returns it, so a call can wrap sale(...) directly.
	 */
	Backend.Sale boughtBy(Backend.User buyer, Backend.Sale s, String status) {
		s.buyerId = buyer.id;
		s.status = status;
		return s;
	}

	/**
	 * Returns -1 before an adapter exists, so waits on a count cannot succeed while the tab is
	 * still loading.
	 */
	static int count(SoldAct s) {
		return list(s).getAdapter() == null ? -1 : list(s).getAdapter().getCount();
	}

	static String title(SoldAct s, int i) {
		return ((TextView) row(list(s), i).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void threeTabsEditAndDelete() throws Exception {
		carlaAndDario();
		// a book the server sends without its id: left out, the others are shown
		sale(carla, SearchTest.GATSBY, 2, 45.46, 9.19).id = null;
		// The Selling tab is expected to list two rows: this sale and the next one. The id-less
		// sale is dropped, and the BOOKED and REVIEWED sales belong to the other two tabs.
		Backend.Sale hobbit = sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		Backend.Sale pride = sale(carla, "9780141439518", 4, 45.46, 9.19);
		boughtBy(dario, sale(carla, SearchTest.ORWELL, 6, 45.46, 9.19), "BOOKED");
		boughtBy(dario, sale(carla, SearchTest.GATSBY, 3, 45.46, 9.19), "REVIEWED");
		loggedInAs(carla);

		SoldAct sold = open(SoldAct.class);
		waitFor(() -> count(sold) == 2);
		click(sold, R.id.Prenote);
		waitFor(() -> count(sold) == 1 && title(sold, 0).equals("1984"));
		click(sold, R.id.Bought);
		waitFor(() -> count(sold) == 1 && title(sold, 0).equals("The Great Gatsby"));
		// A failing reload of the Selling tab must show the error toast. After failing is cleared,
		// the same tab loads its two rows again.
		backend.failing.add("/rest/service/myBooksAsSellerMobile");
		click(sold, R.id.Selling);
		waitFor(() -> str(R.string.ErrorBookPageAct).equals(toast()));
		backend.failing.clear();
		click(sold, R.id.Selling);
		waitFor(() -> count(sold) == 2);

		View first = row(list(sold), 0);
		// Waits for the first row's cover before the taps below.
		waitFor(() -> sold.BookList.elementAt(0).bitmap != null);
		// the book, or one of its photos, cannot be downloaded: no edit page, the failure is told
		for (String path : new String[] { "/rest/service/book/", "/img/upload-" }) {
			// The toast is reset each round so the wait sees this round's error, not the previous
			// one.
			ShadowToast.reset();
			backend.failing.add(path);
			first.performClick();
			waitFor(() -> str(R.string.ErrorBookPageAct).equals(toast()));
			// After a failed load the progress dialog must be closed and no edit screen started.
			assertFalse(sold.dialog.isShowing());
			assertNull(started(sold));
			backend.failing.clear();
		}
		first.performClick();
		waitFor(() -> shadowOf(sold).peekNextStartedActivity() != null);
		Intent edit = started(sold);
		// The update extra puts the sell page into edit mode: Save shows and Sell is hidden.
		assertTrue(edit.getBooleanExtra("update", false));
		BookSellPageAct page = open(BookSellPageAct.class, edit);
		assertEquals(View.VISIBLE, page.findViewById(R.id.save).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.sell).getVisibility());
		// its photo is replaced: deleted, then a new one taken
		ViewGroup photos = (ViewGroup) page.findViewById(R.id.imagescroller);
		photos.getChildAt(1).performClick();
		SellTest.choose(3);
		photos.getChildAt(1).performClick();
		SellTest.choose(0);
		SellTest.takePhoto(page);
		// Save is pressed only once the single queued upload reports true, so the listing is saved
		// with the new photo's address.
		waitFor(() -> page.uploadqueue.size() == 1 && page.uploadqueue.get(0));
		click(page, R.id.price);
		((EditText) shadowOf(alert()).getView()).setText("12");
		press(AlertDialog.BUTTON_POSITIVE);
		click(page, R.id.save);
		waitFor(page::isFinishing);
		assertEquals(12, hobbit.price, 0);
		assertEquals(1, hobbit.urlImages.size());
		// Exactly one photo remains and it points at the local server, so the old photo was
		// replaced rather than added to.
		assertTrue(hobbit.urlImages.get(0), hobbit.urlImages.get(0).startsWith("http://127.0.0.1:"));

		// Row 1 is the other unsold book, since the edited Hobbit is first. Confirming DeleteBook
		// removes it from the backend and the list shrinks to one row.
		row(list(sold), 1).findViewById(R.id.delete).performClick();
		assertEquals(str(R.string.DeleteBook), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !backend.sales.containsKey(pride.id) && count(sold) == 1);
		assertEquals("The Hobbit", title(sold, 0));
	}

	/** The seller opens a booked book from the Booked tab of My books. */
	BookPageAct openBooked(SoldAct sold, int position) {
		row(list(sold), position).performClick();
		waitFor(() -> shadowOf(sold).peekNextStartedActivity() != null);
		return open(BookPageAct.class, started(sold));
	}

	@Test
	public void notifiedSellerResellsOrMarksSold() {
		carlaAndDario();
		// bookingHours is set to 0 before the sales exist. With that setting, the booked page is
		// expected to hide contact and show the resell layout.
		backend.bookingHours = 0;
		Backend.Sale hobbit = boughtBy(dario, sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19), "BOOKED");
		Backend.Sale orwell = boughtBy(dario, sale(carla, SearchTest.ORWELL, 6, 45.46, 9.19), "BOOKED");
		loggedInAs(carla);
		SoldAct sold = open(SoldAct.class);
		click(sold, R.id.Prenote);
		waitFor(() -> count(sold) == 2);

		BookPageAct page = openBooked(sold, 0);
		assertEquals(View.GONE, page.findViewById(R.id.contact).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.resellLayout).getVisibility());
		click(page, R.id.resell);
		assertEquals(str(R.string.ResellMsg), alertText());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(page::isFinishing);
		// Reselling returns a result carrying resell=true. On the backend the sale is back to NEW
		// and buyerId is the empty string.
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("resell", false));
		assertEquals("NEW", hobbit.status);
		assertEquals("", hobbit.buyerId);

		BookPageAct other = openBooked(sold, 1);
		click(other, R.id.sold);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(other::isFinishing);
		// Marking a booked book sold moves it to TO_REVIEW.
		assertEquals("TO_REVIEW", orwell.status);
		// The page's result is handed to SoldAct by hand. SoldAct then reloads to a single row,
		// 1984, with CurrentStatus at 2.
		shadowOf(sold).receiveResult(other.getIntent(), shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		waitFor(() -> count(sold) == 1 && title(sold, 0).equals("1984"));
		assertEquals(2, sold.CurrentStatus);
	}

	@Test
	public void buyerSendsFeedback() {
		carlaAndDario();
		Backend.Sale orwell = boughtBy(dario, sale(carla, SearchTest.ORWELL, 6, 45.46, 9.19), "TO_REVIEW");
		loggedInAs(dario);
		SearchAct search = open(SearchAct.class);
		click(search, R.id.Bought);
		waitFor(() -> SearchTest.count(search) == 1);
		row(list(search), 0).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		BookPageAct page = open(BookPageAct.class, started(search));
		// For a buyer of a TO_REVIEW sale, the contact button is labelled SendFeedBack and opens
		// the feedback dialog instead of a chat.
		assertEquals(str(R.string.SendFeedBack), text(page, R.id.contactText));
		click(page, R.id.contact);
		Dialog feedback = ShadowDialog.getLatestDialog();
		((RadioButton) feedback.findViewById(R.id.radio4)).setChecked(true);
		((EditText) feedback.findViewById(R.id.message)).setText("Venditore puntuale");
		feedback.findViewById(R.id.Save).performClick();
		// radio4 gives a rating of 4. Save sends it with the comment, and the backend sale becomes
		// REVIEWED.
		waitFor(() -> orwell.status.equals("REVIEWED"));
		assertEquals(4, orwell.rating, 0);
		assertEquals("Venditore puntuale", orwell.feedback);
	}
}
