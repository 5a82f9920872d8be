/*
 * Account flows driven through the real screens against the backend that AppTest starts: login and
 * a saved login surviving a restart, registration, password recovery, redeeming a code, logout and
 * the credit purchase page. Each test checks both what the screens show and the backend's or
 * LivrocApp's state afterwards.
 */
package com.dalvoria.livroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.dalvoria.livroc.backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void loginSubscribesPushAndSurvivesRestart() throws Exception {
		Backend.User anna = user("Anna", "anna@example.it", "segreta", 7);
		anna.phone = "3331234567";
		// home, then Menu → Accedi: the login screen covers home
		ActivityController<LivrocAct> home = Robolectric.buildActivity(LivrocAct.class).setup();
		// Home is stopped as if the login screen now covered it, so the restart below runs its
		// onRestart refresh.
		home.pause().stop();
		LoginAct login = open(LoginAct.class);
		type(login, R.id.emailedit, "anna@example.it");
		type(login, R.id.passedit, "sbagliata");
		click(login, R.id.Login);
		// A wrong password shows the server's message and leaves the app logged out.
		waitFor(() -> alertText() != null);
		assertEquals("E-mail o password non validi.", alertText());
		assertFalse(LivrocApp.loggedIn);

		type(login, R.id.passedit, "segreta");
		click(login, R.id.Login);
		waitFor(() -> str(R.string.LoginSuccess).equals(alertText()));
		assertTrue(LivrocApp.loggedIn);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(login.isFinishing());
		// Returning to home must show the new credit count and the Profile entry in place of
		// Login.
		home.restart().resume();
		assertEquals("7", text(home.get(), R.id.tv_user_credits));
		assertTrue(menu(home.get()).contains(str(R.string.ProfileM)));
		assertFalse(menu(home.get()).contains(str(R.string.Login)));
		// Push subscription ends in the background; reading the channels may fail before then,
		// which counts as not yet.
		waitFor(() -> {
			try {
				return backend.channels().contains("global") && backend.channels().contains("user_u-Anna");
			} catch (Exception e) {
				return false;
			}
		});

		// the app starts again: the saved login is read back
		LivrocApp.loggedIn = false;
		LivrocApp.My_Email = LivrocApp.My_Session = "";
		com.parse.ParseReset.reset();
		LivrocApp.app.onCreate();
		assertTrue(LivrocApp.loggedIn);
		assertEquals("anna@example.it", LivrocApp.My_Email);
		assertEquals(anna.session, LivrocApp.My_Session);
		assertEquals("3331234567", LivrocApp.My_Phone);
	}

	@Test
	public void registerThenLogIn() {
		LoginAct login = open(LoginAct.class);
		click(login, R.id.register);
		RegisterAct register = next(login, RegisterAct.class);
		type(register, R.id.nameedit, "Bruno");
		type(register, R.id.emailedit, "bruno@example.it");
		// Without a password the tap does nothing, so no user reaches the backend.
		click(register, R.id.Register);
		assertTrue(backend.users.isEmpty());
		type(register, R.id.passedit, "libri");
		click(register, R.id.Register);
		waitFor(() -> str(R.string.RegisterSuccess).equals(alertText()));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(register.isFinishing());

		// A second account with the same e-mail is refused with the server's text.
		RegisterAct again = open(RegisterAct.class);
		type(again, R.id.emailedit, "bruno@example.it");
		type(again, R.id.passedit, "altra");
		click(again, R.id.Register);
		waitFor(() -> "Esiste già un account con questa e-mail.".equals(alertText()));

		// The login screen opened first is still alive and logs the new user in.
		type(login, R.id.emailedit, "bruno@example.it");
		type(login, R.id.passedit, "libri");
		click(login, R.id.Login);
		waitFor(() -> LivrocApp.loggedIn);
		assertEquals("Bruno", LivrocApp.My_Name);
	}

	@Test
	public void forgottenPassword() {
		user("Anna", "anna@example.it", "segreta", 0);
		LoginAct login = open(LoginAct.class);
		click(login, R.id.forgotten);
		ForgottenAct forgotten = next(login, ForgottenAct.class);
		type(forgotten, R.id.emailedit, "nessuno@example.it");
		click(forgotten, R.id.Recover);
		waitFor(() -> str(R.string.MailNotFound).equals(alertText()));
		// a failing server frees the screen and says so
		backend.failing.add("/rest/parse/resetPassword");
		type(forgotten, R.id.emailedit, "anna@example.it");
		click(forgotten, R.id.Recover);
		waitFor(() -> !forgotten.dialog.isShowing());
		assertEquals(str(R.string.ErrorBookPageAct), toast());
		backend.failing.clear();
		click(forgotten, R.id.Recover);
		waitFor(() -> str(R.string.CheckYourMail).equals(alertText()));

		// once logged in, the address is already filled
		LivrocApp.My_Email = "anna@example.it";
		assertEquals("anna@example.it", text(open(ForgottenAct.class), R.id.emailedit));
	}

	@Test
	public void profileRedeemAndLogout() {
		Backend.User anna = user("Anna", "anna@example.it", "segreta", 2);
		loggedInAs(anna);
		ProfileAct profile = open(ProfileAct.class);
		assertEquals("anna@example.it", text(profile, R.id.profile_email));
		click(profile, R.id.profile_redeem);
		RedeemAct redeem = next(profile, RedeemAct.class);

		click(redeem, R.id.tv_redeem);
		assertEquals(str(R.string.redeempage_error_empty_code), ShadowToast.getTextOfLatestToast());
		// A valid code adds its 10 credits to the 2 on the backend, giving 12, and the header
		// shows that; using the code again is refused and the count stays 12.
		type(redeem, R.id.et_code, "LIBRI10");
		click(redeem, R.id.tv_redeem);
		waitFor(() -> text(redeem, R.id.tv_error).length() > 0);
		assertEquals("Codice valido: hai ricevuto 10 crediti.", text(redeem, R.id.tv_error));
		assertEquals(12, anna.credit);
		assertEquals("12", text(redeem, R.id.tv_user_credits));
		click(redeem, R.id.tv_redeem);
		waitFor(() -> text(redeem, R.id.tv_error).equals(str(R.string.redeempage_error_on_code)));
		assertEquals(12, LivrocApp.My_Credit);

		click(profile, R.id.profile_logout);
		assertFalse(LivrocApp.loggedIn);
		assertEquals("", LivrocApp.My_Session);
		LivrocAct home = next(profile, LivrocAct.class);
		assertTrue(profile.isFinishing());
		home.findViewById(R.id.button_menu).performClick();
		// After logout the seventh menu row, index 6, reads Login again.
		assertEquals(str(R.string.Login), menu(home).get(6));
	}

	@Test
	public void creditsPurchasePageAnswersUnpaid() {
		Backend.User anna = user("Anna", "anna@example.it", "segreta", 3);
		loggedInAs(anna);
		CreditAct credits = open(CreditAct.class);
		click(credits, R.id.tv_link);
		CreditWebViewAct page = next(credits, CreditWebViewAct.class);
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// Only the page is loaded and nothing is paid, so the backend credit stays at 3.
		assertTrue(url, url.endsWith("sessionToken=" + anna.session));
		assertEquals(3, anna.credit);
	}
}
