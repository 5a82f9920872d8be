/*
 * A dialog that collects a rating and a text message and sends them to the server in the
 * background. Callers set the dialog's layout and then call setRadio with the item id. The Save
 * button maps the checked radio button to a rating from 1 to 5, starts SendFeedback, and dismisses
 * at once without waiting for the reply. SendFeedback builds a GET URL from the id, the buyer id,
 * the encoded message, the rating and the session token held in LivrocApp.
 */
package com.dalvoria.livroc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackDialog extends Dialog {


	Context mcontext;
	BookSellPageAct main;

	public FeedbackDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		mcontext = context;

	}

	public FeedbackDialog(Context context) {
		super(context);

		mcontext = context;

	}

	public FeedbackDialog(Context context, int theme) {
		super(context, theme);

		mcontext = context;

	}

	/**
	 * Views are looked up by id, so the dialog's content view must already be set. id goes into
	 * the query string unchanged as the id parameter.
	 */
	public void setRadio(final String id) {

		final TextView c = (TextView) findViewById(R.id.Cancel);
		c.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FeedbackDialog.this.dismiss();
			}

		});

		final RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroup1);

		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				final EditText message = (EditText) findViewById(R.id.message);

				// Picking a rating hides the soft keyboard that was opened for the message field.
				final InputMethodManager imm = (InputMethodManager) mcontext
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(message.getWindowToken(), 0);

			}
		});

		final TextView s = (TextView) findViewById(R.id.Save);
		s.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroup1);
				final int checked = radio.getCheckedRadioButtonId();
				// Defaults to 1, so radio1 and no selection (getCheckedRadioButtonId returns -1)
				// both yield 1; radio3, for example, gives 3.
				int rate = 1;
				if (checked == R.id.radio5) rate = 5;
				if (checked == R.id.radio4) rate = 4;
				if (checked == R.id.radio3) rate = 3;
				if (checked == R.id.radio2) rate = 2;

				final EditText message = (EditText) findViewById(R.id.message);
				String str = message.getText().toString();

				final SendFeedback send = new SendFeedback();
				// Order matters: doInBackground reads params[0] as the id, params[1] as the
				// message and params[2] as the rating.
				send.execute(id,str,""+rate);

				FeedbackDialog.this.dismiss();
			}

		});

	}

	public class SendFeedback extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			InputStream result = null;

			try {
				String n = params[1];
				try {
					// Encodes spaces and symbols so the message fits in the query string; for
					// example "good book" becomes "good+book".
					n = URLEncoder.encode(n, "UTF-8");
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

				URL url = new URL("https://www.app-server.example/rest/service/reviewBookMobile?id=" + params[0] +
						"&buyerId="+LivrocApp.My_Id +
						"&feedback="+n +
						"&rating="+params[2] +
						"&clientType=android&clientVersion="+LivrocApp.version +
						(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));

			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			result = httpConn.getInputStream();

			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				// Returns "Error" for a malformed URL, or for an I/O failure while LivrocApp
				// reports the device offline. A failure while reading the reply below yields the
				// string "null".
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

		}
	}
}
