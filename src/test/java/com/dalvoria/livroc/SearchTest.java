package com.dalvoria.livroc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {

	static final String HOBBIT = "9780547928227", ORWELL = "9780451524935", GATSBY = "9780743273565";

	static int count(SearchAct s) {
		ListAdapter a = list(s).getAdapter();
		return a == null ? -1 : a.getCount();
	}

	static Book book(SearchAct s, int i) {
		return (Book) list(s).getAdapter().getItem(i);
	}

	@Test
	public void queryFilterOrderAndNextPage() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		for (int i = 0; i < 24; i++) sale(carla, ORWELL, 5 + i, 45.46, 9.19);
		sale(carla, HOBBIT, 8, 45.46, 9.19).category = 1;
		sale(carla, GATSBY, 3, 45.46, 9.19);

		SearchAct search = open(SearchAct.class);
		waitFor(() -> count(search) == 20);
		row(list(search), 19);
		waitFor(() -> count(search) == 26);

		((android.widget.EditText) search.findViewById(R.id.ViewLayout).findViewById(R.id.Search)).setText("hobbit\n");
		waitFor(() -> count(search) == 1);
		assertEquals("The Hobbit", book(search, 0).Title);

		// a filter on FreeTime alone, without a position, asks for the FreeTime books
		((android.widget.EditText) search.findViewById(R.id.ViewLayout).findViewById(R.id.Search)).setText("\n");
		waitFor(() -> count(search) == 20);
		click(search, R.id.Filter);
		Dialog filter = ShadowDialog.getLatestDialog();
		((CheckBox) filter.findViewById(R.id.Instruction)).setChecked(false);
		filter.findViewById(R.id.Update).performClick();
		waitFor(() -> count(search) == 1);
		assertEquals("The Hobbit", book(search, 0).Title);
		assertEquals(1, book(search, 0).category);

		click(search, R.id.Filter);
		filter = ShadowDialog.getLatestDialog();
		((CheckBox) filter.findViewById(R.id.Instruction)).setChecked(true);
		filter.findViewById(R.id.Update).performClick();
		waitFor(() -> count(search) == 20);
		row(list(search), 19);
		waitFor(() -> count(search) == 26);
		row(list(search), 25); // the end of the list: no more pages
		waitFor(() -> true);
		click(search, R.id.Order);
		Dialog order = ShadowDialog.getLatestDialog();
		((RadioButton) order.findViewById(R.id.radio2)).setChecked(true);
		order.findViewById(R.id.Update).performClick();
		waitFor(() -> count(search) == 20 && book(search, 0).Price == 3);
		assertEquals("The Great Gatsby", book(search, 0).Title);
		assertEquals(5, book(search, 1).Price, 0);
		// the new order pages again
		row(list(search), 19);
		waitFor(() -> count(search) == 26);
	}

	@Test
	public void positionFiltersByDistance() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		sale(carla, HOBBIT, 8, 45.4642, 9.19);     // Milano
		sale(carla, ORWELL, 6, 41.9028, 12.4964);  // Roma
		fix(45.4700, 9.2000);
		SearchAct search = open(SearchAct.class);
		waitFor(() -> count(search) == 1);
		assertEquals("The Hobbit", book(search, 0).Title);
		assertTrue(book(search, 0).distance < 2);
	}

	@Test
	public void bookedAndBoughtTabsAndTheirChats() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		Backend.User dario = user("Dario", "dario@example.it", "x", 0);
		Backend.Sale booked = sale(carla, HOBBIT, 8, 45.46, 9.19);
		booked.buyerId = dario.id;
		booked.status = "BOOKED";
		booked.code = "123456";
		Backend.Sale bought = sale(carla, ORWELL, 6, 45.46, 9.19);
		bought.buyerId = dario.id;
		bought.status = "REVIEWED";
		sale(carla, GATSBY, 3, 45.46, 9.19);
		loggedInAs(dario);

		SearchAct search = open(SearchAct.class);
		waitFor(() -> count(search) == 1);
		click(search, R.id.Bought);
		waitFor(() -> count(search) == 1 && book(search, 0).Title.equals("1984"));
		click(search, R.id.Prenote);
		waitFor(() -> count(search) == 1 && book(search, 0).Title.equals("The Hobbit"));
		assertEquals("123456", book(search, 0).code);

		// the chat opened from the Booked tab comes back to the Booked tab
		row(list(search), 0).findViewById(R.id.MessageSub).performClick();
		waitFor(() -> org.robolectric.Shadows.shadowOf(search).peekNextStartedActivity() != null);
		Intent chat = started(search);
		assertEquals(1, chat.getIntExtra("Status", 0));
		PrivateMsgAct msg = open(PrivateMsgAct.class, chat);
		click(msg, R.id.Back);
		Intent back = org.robolectric.Shadows.shadowOf(msg).getResultIntent();
		assertTrue(back.getBooleanExtra("prenote", false));
		assertFalse(back.getBooleanExtra("bought", false));
	}
}
