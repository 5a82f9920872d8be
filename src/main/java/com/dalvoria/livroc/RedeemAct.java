/*
 * Redeems a code typed by the user for credits. The redeem button copies the field into code and,
 * if it is not empty, runs callServer_send_code. That task shows a progress dialog and sends the
 * code with the session token. It then either shows an invalid-code message, or adds the granted
 * credits to the stored total, saves it and refreshes the counter. The back button just finishes
 * the activity.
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemAct extends FragmentActivity{

	RedeemAct main;
	/**
	 * Set by the redeem button before the task starts and read in doInBackground, so the task
	 * sends the code exactly as it was when pressed.
	 */
	private String code;
	private Handler mhandler = new Handler();

	public void onRestart(){
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeempage);

		main = this; 
		// start credit activity
		View tv_credit;
		tv_credit = findViewById(R.id.credit_msg);
		tv_credit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				intent.setClass(main, CreditAct.class);
				startActivity(intent);
			}
		});
		// display user's credits
		if (LivrocApp.loggedIn) ((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));

		// redeem button
		findViewById(R.id.tv_redeem).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				code = ((EditText) findViewById(R.id.et_code)).getText().toString();
				// An empty field shows a toast and sends nothing. Otherwise the previous error or
				// success text is cleared before the request.
				if (!code.equalsIgnoreCase("")) {
					((TextView) findViewById(R.id.tv_error)).setText("");
					new callServer_send_code().execute();
				} else Toast.makeText(getApplicationContext(), getResources().getString(R.string.redeempage_error_empty_code), Toast.LENGTH_SHORT).show();
			}
		});
		//back button
		LinearLayout Back = (LinearLayout)findViewById(R.id.Back);
		Back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}        	
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled. onPostExecute dismisses it
	 * first, whatever the outcome.
	 */
	public class callServer_send_code extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(main, "Riscatto codice", "Stiamo validando il codice...", false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			try {
				// The code is URL-encoded as UTF-8. The session token is always added, even when
				// it is empty.
				URL url = new URL("https://www.shelfmarket.example/rest/service/redeemCode?code=" + URLEncoder.encode(code, "UTF-8") + "&sessionToken=" + LivrocApp.My_Session);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				// On an IO failure while still online, result stays null, so result.close() below
				// throws, and the Throwable handler turns that into "null".
				if (!LivrocApp.isOnline()) return "Error";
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
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A "null" result only dismisses the dialog and shows no message. "Error" shows the
			// no-connection dialog.
			if (!result.equals("null")) {
				if (result.equals("Error")) {
					mhandler.post(new Runnable() {
						public void run() {
							// Something bad happened
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							alertbox.show();
						}
					});
				}
				else {
					try {
						JSONObject json = new JSONObject(result);
						String credits = json.getString("credits");
						// A credits value of "-1" means the code was rejected. Any other value is
						// parsed as an integer and added to the total, which is then saved and
						// shown. For example, 10 stored plus "5" gives 15.
						if (credits.equalsIgnoreCase("-1")) ((TextView) findViewById(R.id.tv_error)).setText(getResources().getString(R.string.redeempage_error_on_code));
						else {
							((TextView) findViewById(R.id.tv_error)).setText(getResources().getString(R.string.redeempage_correct_code, Integer.valueOf(credits)));
							LivrocApp.My_Credit += Integer.valueOf(credits);
							LivrocApp.SaveData();
							if (LivrocApp.loggedIn) ((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
