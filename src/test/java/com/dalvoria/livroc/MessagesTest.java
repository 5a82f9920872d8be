/*
 * Tests the message previews and the chat screen. Conversations are seeded as messages on sales,
 * and the preview list shows one row per conversation with its latest message and message count. A
 * row opens the chat, and typing there adds a message. The static helpers read adapter counts and
 * row texts, and count returns -1 until a list has an adapter, so waitFor polls cannot pass early
 * on an empty list.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {

	/**
	 * Returns -1 rather than 0 without an adapter, so a wait for a count of 0 cannot succeed
	 * before loading has finished.
	 */
	static int count(android.app.Activity a) {
		ListAdapter l = list(a).getAdapter();
		return l == null ? -1 : l.getCount();
	}

	static String rowText(android.app.Activity a, int position, int id) {
		return ((TextView) row(list(a), position).findViewById(id)).getText().toString();
	}

	/**
	 * Appends to the sale's messages in call order. The time value is what the preview list sorts
	 * on.
	 */
	static void message(Backend.Sale s, Backend.User author, String text, long time) {
		Backend.Message m = new Backend.Message();
		m.authorId = author.id;
		m.text = text;
		m.time = time;
		s.messages.add(m);
	}

	@Test
	public void conversationsThenReadAndSend() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		Backend.User dario = user("Dario", "dario@example.it", "x", 0);
		Backend.Sale hobbit = sale(carla, SearchTest.HOBBIT, 8, 45.46, 9.19);
		hobbit.buyerId = dario.id;
		hobbit.status = "BOOKED";
		// This sale has no messages, so the seller's preview list holds a single row.
		sale(carla, "9780451524935", 6, 45.46, 9.19);
		message(hobbit, dario, "Ciao, è ancora disponibile?", 1000);
		message(hobbit, carla, "Sì, a domani", 2000);
		loggedInAs(carla);

		PreviewMsgAct preview = open(PreviewMsgAct.class);
		waitFor(() -> count(preview) == 1);
		assertEquals("The Hobbit", rowText(preview, 0, R.id.title));
		assertEquals("Sì, a domani", rowText(preview, 0, R.id.msg));
		// The count shows both messages of the conversation, not just the unread ones or the other
		// party's.
		assertEquals("2", rowText(preview, 0, R.id.messagenumtext));

		row(list(preview), 0).performClick();
		PrivateMsgAct chat = next(preview, PrivateMsgAct.class);
		// The chat knows the logged-in user is the seller because the preview was opened as the
		// seller.
		assertTrue(chat.getIntent().getBooleanExtra("iAmSeller", false));
		waitFor(() -> count(chat) == 2);
		assertEquals("Dario", rowText(chat, 0, R.id.name));
		assertEquals("Ciao, è ancora disponibile?", rowText(chat, 0, R.id.msg));
		// The logged-in user's own messages are labelled with the "me" string instead of their
		// name.
		assertEquals(str(R.string.me), rowText(chat, 1, R.id.name));

		// The trailing newline is what sends the message; no send button is clicked.
		type(chat, R.id.message, "Ti aspetto alle 18\n");
		waitFor(() -> count(chat) == 3);
		assertEquals("Ti aspetto alle 18", rowText(chat, 2, R.id.msg));
		// The new message reaches the backend as the third entry, with the seller's id as author.
		assertEquals(carla.id, hobbit.messages.get(2).authorId);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.send).getVisibility());
	}

	@Test
	public void previewsNewestFirstWithoutABrokenOneAndFailuresTold() {
		Backend.User carla = user("Carla", "carla@example.it", "x", 0);
		Backend.User dario = user("Dario", "dario@example.it", "x", 0);
		// Four conversations with times 1000, 4000, 3000 and 3000. The one at 4000 has a null
		// text, so the newest conversation is the broken one.
		String[][] chats = { { SearchTest.HOBBIT, "Primo", "1000" }, { SearchTest.ORWELL, null, "4000" },
				{ SearchTest.GATSBY, "Terzo", "3000" }, { "9780141439518", "Quarto", "3000" } };
		for (String[] c : chats) {
			Backend.Sale s = sale(carla, c[0], 5, 45.46, 9.19);
			s.buyerId = dario.id;
			s.status = "BOOKED";
			message(s, dario, c[1], Long.parseLong(c[2])); // no text: the reply lacks that conversation's last message
		}
		loggedInAs(carla);
		PreviewMsgAct preview = open(PreviewMsgAct.class);
		// Three rows, not four: the conversation without a last message is left out even though it
		// is the newest.
		waitFor(() -> count(preview) == 3);
		// newest first, and two of the same time in the server's order
		assertEquals("Terzo", rowText(preview, 0, R.id.msg));
		assertEquals("Quarto", rowText(preview, 1, R.id.msg));
		assertEquals("Primo", rowText(preview, 2, R.id.msg));

		// Failing every request under /rest/service/ makes both a new preview list and the chat
		// load fail. Each must hide its progress bar and show the error toast. The chat is opened
		// from the earlier preview list, which had already loaded.
		backend.failing.add("/rest/service/");
		PreviewMsgAct failed = open(PreviewMsgAct.class);
		waitFor(() -> failed.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(str(R.string.ErrorBookPageAct), toast());
		// The toast is reset so the second check cannot pass on the preview's toast.
		ShadowToast.reset();
		row(list(preview), 0).performClick();
		PrivateMsgAct chat = next(preview, PrivateMsgAct.class);
		waitFor(() -> chat.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(str(R.string.ErrorBookPageAct), toast());
	}
}
