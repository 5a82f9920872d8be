/*
 * Registration screen: the Register control lights up once e-mail and password are non-empty. A
 * tap then sends all four fields to the backend on a background task while a progress dialog
 * blocks the screen. The task's answer decides the alert: a connection message, the server's error
 * text, or a success message whose button closes the screen.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAct extends FragmentActivity {

	RegisterAct main;

	/**
	 * Created on each accepted tap and dismissed by the task's onPostExecute.
	 */
	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.register);

		findViewById(R.id.credit_msg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(main, CreditAct.class));
			}
		});

		findViewById(R.id.MainIcon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(main, LivrocAct.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_msg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Messages need an account, so logged-out users are sent to login instead.
				startActivity(new Intent(main, LivrocApp.loggedIn ? PreviewMsgAct.class : LoginAct.class));
			}
		});

		final EditText name = (EditText) findViewById(R.id.nameedit);
		final EditText mail = (EditText) findViewById(R.id.emailedit);
		final EditText pass = (EditText) findViewById(R.id.passedit);
		final EditText phone = (EditText) findViewById(R.id.phoneedit);
		final TextView register = (TextView) findViewById(R.id.Register);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only e-mail and password are watched; name and phone may stay empty.
				register.setBackgroundResource(filled(mail, pass) ? R.drawable.login_active : R.drawable.login_inactive);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		};
		mail.addTextChangedListener(watcher);
		pass.addTextChangedListener(watcher);

		register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filled(mail, pass)) {
					new RegisterAsync().execute(name.getText().toString(), mail.getText().toString(), pass.getText().toString(), phone.getText().toString());

					// The dialog is created after execute, yet before onPostExecute can use it:
					// that runs on the main thread, which is still busy with this click.
					dialog = new ProgressDialog(main);
					dialog.setCancelable(false);
					dialog.setMessage("");
					dialog.show();
				}
			}
		});
	}

	/**
	 * Only empty text counts as missing; a field holding just spaces is accepted.
	 */
	static boolean filled(EditText mail, EditText pass) {
		return !mail.getText().toString().equals("") && !pass.getText().toString().equals("");
	}

	/**
	 * With close set, the OK button also finishes the screen; the success alert uses that.
	 */
	void alert(CharSequence message, final boolean close) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
		alertbox.setTitle(R.string.Warning);
		alertbox.setMessage(message);
		alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (close) finish();
			}
		});
		alertbox.show();
	}

	/**
	 * Answers with the response body, "Error" for a malformed URL or an I/O failure while offline,
	 * and "null" when the body cannot be read.
	 */
	public class RegisterAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			try {
				// Each value is URL-encoded as UTF-8, so spaces and & in the input stay inside
				// their parameter: "a b&c" becomes "a+b%26c".
				URL url = new URL("https://www.service.example/rest/parse/registerUser?name=" + URLEncoder.encode(params[0], "UTF-8")
						+ "&email=" + URLEncoder.encode(params[1], "UTF-8") + "&password=" + URLEncoder.encode(params[2], "UTF-8")
						+ "&phone=" + URLEncoder.encode(params[3], "UTF-8"));
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure while online leaves result null; reading it below then throws,
				// and the catch turns that into "null".
				if (!LivrocApp.isOnline()) {
					return "Error";
				}
			}

			String s = "null";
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
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// A "null" answer only removes the progress dialog, with no alert.
			if (result.equals("null")) return;
			if (result.equals("Error")) {
				alert(getString(R.string.NoConnection), false);
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// errorCode 0 means registered; any other code shows errorDesc and leaves the form
				// open. A body that is not such JSON is only logged.
				if (json.getInt("errorCode") == 0) {
					alert(getString(R.string.RegisterSuccess), true);
				} else {
					alert(json.getString("errorDesc"), false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
