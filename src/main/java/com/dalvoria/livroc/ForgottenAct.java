/*
 * Password recovery screen. The user enters an email address, and the Recover button sends it to
 * the server's reset service on a background task while a non-cancellable progress dialog blocks
 * the screen. ForgotAsync returns the raw reply, "Error" or "null". Its onPostExecute dismisses
 * the dialog and shows an alert or toast for each outcome, closing the activity only when the
 * server answers "true". The dialog field and mhandler are shared between the click handler in
 * onCreate and that task.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ForgottenAct extends FragmentActivity implements
		MenuListFragment.OnItemSelectedListener {

	ForgottenAct main;
	/**
	 * Created by the Recover click and dismissed in every branch of ForgotAsync.onPostExecute.
	 */
	ProgressDialog dialog;

	/**
	 * Built on the main thread when the activity is constructed, so anything posted to it runs on
	 * the UI thread.
	 */
	Handler mhandler = new Handler();

	SlidingMenu menu;
	ProgressBar progressBar;

	public void onRestart() {
		super.onRestart();
		MenuListFragment.restarted(ForgottenAct.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Consumes the menu key to toggle the sliding menu; other keys, Back included, keep their
		// default behaviour.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		main = this;

		
		setContentView(R.layout.recover);

		// Menu

		menu = new SlidingMenu(this);

		menu.setMode(SlidingMenu.LEFT);

		// In margin mode only a swipe from the screen edge opens the menu, unlike the full-screen
		// mode used by CreditAct and Help.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int mWidth = display.getWidth();
		final int w = (int) main.getResources().getDimension(R.dimen.titles_size);
		final int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);
		// The menu spans w + mw pixels when the screen is wider than that. For example, a 720 px
		// screen with w = 240 and mw = 80 gives a behind offset of 400.
		if (w + mw < mWidth) {
			menu.setBehindOffset(mWidth - w - mw);
		} else {
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);

		// Credits button
		View creditButton = findViewById(R.id.credit_msg);
		creditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(main, CreditAct.class);
				startActivity(intent);
			}
		});

		if (LivrocApp.loggedIn) {
			final TextView credit = (TextView) findViewById(R.id.tv_user_credits);
			credit.setText(String.valueOf(LivrocApp.My_Credit));

		}

		final TextView MainIcon = (TextView) findViewById(R.id.MainIcon);
		MainIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(main, LivrocAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);
			}
		});

		final EditText mail = (EditText) findViewById(R.id.emailedit);

		final TextView Recover = (TextView) findViewById(R.id.Recover);

		// A stored address pre-fills the field and activates the button here, because the watcher
		// added below reacts only to later edits.
		if (!LivrocApp.My_Email.equals("")) {

			mail.setText(LivrocApp.My_Email);
			Recover.setBackgroundResource(R.drawable.login_active);
		}

		final TextWatcher mailwatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				final String m = mail.getText().toString();

				// The background only signals state: an empty field shows the inactive look, and
				// the click handler checks for emptiness on its own.
				if (m.equals("")) {
					Recover.setBackgroundResource(R.drawable.login_inactive);
				} else {
					Recover.setBackgroundResource(R.drawable.login_active);
				}

			}
		};

		mail.addTextChangedListener(mailwatcher);

		Recover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String m = mail.getText().toString();

				// An empty field does nothing, so no request is sent and no dialog appears.
				if (!m.equals("")) {

					String name = mail.getText().toString();
					try {
						// Encoded so characters such as + and @ survive in the query string; for
						// example a+b@x becomes a%2Bb%40x.
						name = URLEncoder.encode(name, "UTF-8");
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}

					final ForgotAsync f = new ForgotAsync();
					f.execute(name);


					// Assigned after execute without risk: onPostExecute runs on the UI thread and
					// cannot start before this click handler returns.
					dialog = new ProgressDialog(main);

					// Not cancellable, so the user waits for the reply; every reply path dismisses
					// it.
					dialog.setCancelable(false);
					dialog.setMessage("");

					dialog.show();
				}
			}
		});

		final LinearLayout back = (LinearLayout) findViewById(R.id.Back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ForgottenAct.this.finish();

			}
		});

		final LinearLayout message = (LinearLayout) findViewById(R.id.button_msg);
		message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Messages need a session. Logged-out users get a warning whose OK opens LoginAct;
				// logged-in users go to PreviewMsgAct.
				if (!LivrocApp.loggedIn) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);

					alertbox.setNeutralButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									intent.setClass(ForgottenAct.this,
											LoginAct.class);
									startActivity(intent);
								}
							});

					alertbox.show();

				} else {
					Intent intent = new Intent();
					intent.setClass(ForgottenAct.this, PreviewMsgAct.class);
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onItemSelected(int position, float y) {

			menu.toggle();

	}

	public class ForgotAsync extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			InputStream result = null;

			try {
				// params[0] is the email that the click handler already URL-encoded, so it is
				// appended as is.
				URL url = new URL(
						"https://www.app-server.example/rest/parse/resetPassword?email="
								+ params[0]);

				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();

				result = httpConn.getInputStream();

			} catch (MalformedURLException e1) {
				e1.printStackTrace();

				// Returns "Error" for a malformed URL, or for an I/O failure while LivrocApp
				// reports no network. A failed read below yields "null".
				return "Error";

			} catch (IOException e) {
				e.printStackTrace();

				if (!LivrocApp.isOnline())
					return "Error";

			}

			String s;
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch (Throwable e) {
				e.printStackTrace();
				s = "null";
			}

			return s;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Three outcomes: "null" shows a toast, "Error" shows a no-connection alert, and
			// anything else is read as the server's answer.
			if (!result.equals("null")) {

				if (result.equals("Error")) {

					dialog.dismiss();

					// The alert is posted through mhandler, so it appears after this callback
					// returns, once the progress dialog is gone.
					mhandler.post(new Runnable() {

						@Override
						public void run() {

							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);

							alertbox.setNeutralButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0,
												int arg1) {
										}
									});
							alertbox.show();

						}
					});
				} else {
					// Newlines are stripped so that a reply of "true\n" still counts as success.
					final String s = result.replace("\n", "");

					dialog.dismiss();

					// Only the exact reply "true" means the mail was sent, and its OK closes this
					// screen. Any other reply is reported as an unknown address and keeps the
					// screen open for another try.
					if (s.equals("true")) {

						AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
						alertbox.setTitle(R.string.Warning);
						alertbox.setMessage(R.string.CheckYourMail);

						alertbox.setNeutralButton(R.string.Ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {

										ForgottenAct.this.finish();
									}
								});
						alertbox.show();

					} else {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
						alertbox.setTitle(R.string.Warning);
						alertbox.setMessage(R.string.MailNotFound);

						alertbox.setNeutralButton(R.string.Ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								});
						alertbox.show();

					}
				}
			} else {
				dialog.dismiss();
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
