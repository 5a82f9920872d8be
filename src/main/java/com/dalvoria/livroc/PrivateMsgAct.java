/*
 * Shows and sends the private message thread about one book between its seller and a buyer.
 * onCreate reads the book, a seller flag and a status from the launching intent, wires up the
 * header, the message box and the send button, then starts GetMessageAsync to load the thread.
 * Sending goes through SendMessageAsync, which starts a fresh GetMessageAsync on success, so the
 * list is always rebuilt from the server reply and never appended to locally. Both tasks share
 * MessageList and progressBar with the activity. The book survives recreation through
 * onSaveInstanceState.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMsgAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {
	PrivateMsgAct main;
	SlidingMenu menu;
	Handler mhandler = new Handler();
	ProgressBar progressBar;
	/**
	 * The book whose thread is shown. Its id keys both server calls, and its names and image URLs
	 * label the rows and the header.
	 */
	Book currentBook;
	/**
	 * True when the current user is the seller. The other party is then the buyer, which decides
	 * the row names, the header image and the author field sent with each message.
	 */
	boolean iAmSeller = false;
	/**
	 * Copied from the "Status" intent extra. Only the value 1 is tested, when the back result is
	 * built.
	 */
	int Status = 0;
	/**
	 * Refilled in full by GetMessageAsync on every load and read by MessageAdapter through this
	 * same reference.
	 */
	Vector<LivrocMsg> MessageList = new Vector<LivrocMsg>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		main = this;
		setContentView(R.layout.bookmessage);
		
		// configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        // Margin touch mode lets only a drag from the screen edge open the menu, so horizontal
        // gestures over the message list are left alone.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        int mWidth = getWindowManager().getDefaultDisplay().getWidth(); 
        int w = (int)main.getResources().getDimension(R.dimen.titles_size);
        int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);
        // This uses the same rule as the other screens: the screen width minus title size and menu
        // offset when that is positive, else the offset dimension.
        if(w+mw< mWidth)
        	menu.setBehindOffset(mWidth-w-mw);
        else
        	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);
        findViewById(R.id.credit_msg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
	            intent.setClass(main, CreditAct.class);
	            startActivity(intent);
			}
		});
        if (LivrocApp.loggedIn) ((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));

		Bundle b = getIntent().getBundleExtra("book");
		if (b!= null) {
            currentBook = Book.createFromBundle(b);
        }

        // A saved bundle from a recreated activity replaces the book taken from the intent, so the
        // saved copy wins when both exist.
        if (savedInstanceState != null) {
            currentBook = Book.createFromBundle(savedInstanceState.getBundle("book"));
        }
        
        iAmSeller = getIntent().getBooleanExtra("iAmSeller", false);
        Status = getIntent().getIntExtra("Status", 0);
        
		TextView MainIcon = (TextView) findViewById(R.id.MainIcon);
		MainIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(main, LivrocAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);
			}
		});

		TextWatcher messageWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// A newline typed into the box counts as a send. Every newline is stripped, the box is
			// cleared and the text is posted. Clearing the box calls this watcher again with empty
			// text, which holds no newline, so the message is not sent twice.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == '\n') {
						EditText message = (EditText) findViewById(R.id.message);
						String str = message.getText().toString().replace("\n", "");
						message.setText("");
						SendMessageAsync getmsg = new SendMessageAsync();
						// The progress bar stays visible until the reload that follows a
						// successful send hides it.
						getmsg.execute(currentBook.id,str);
						progressBar.setVisibility(ProgressBar.VISIBLE);
						InputMethodManager imm = (InputMethodManager)main.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
					}
				}
			}

		};
		EditText message = (EditText) findViewById(R.id.message);
		message.addTextChangedListener(messageWatcher);
		InputMethodManager imm = (InputMethodManager)main.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
		ImageView Send = (ImageView) findViewById(R.id.send);
		Send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText message = (EditText) findViewById(R.id.message);
				String str = message.getText().toString().replace("\n", "");
				message.setText("");
				SendMessageAsync getmsg = new SendMessageAsync();
				getmsg.execute(currentBook.id,str);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				InputMethodManager imm = (InputMethodManager)main.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
			}
		});
		// Once the book's status is REVIEWED the thread is read-only: the input box and the send
		// button are hidden.
		if(currentBook.Status.equals("REVIEWED"))
		{
			message.setVisibility(LinearLayout.GONE);
			Send.setVisibility(ImageView.GONE);
		}
		LinearLayout back = (LinearLayout)findViewById(R.id.Back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launching intent is handed back as the result, with "prenote" set when
				// Status is 1 and "bought" for any other value.
				final Intent intent = main.getIntent();
				if(Status == 1 )
					intent.putExtra("prenote", true);
				else
					intent.putExtra("bought", true);			
				main.setResult(RESULT_OK, intent);
				finish();

			}
		});
		LinearLayout button_msg = (LinearLayout) findViewById(R.id.button_msg);
		button_msg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A logged-out user gets a warning whose OK button opens the login screen. A
				// logged-in user goes straight to PreviewMsgAct.
				if (!LivrocApp.loggedIn)
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							final Intent intent = new Intent();
							intent.setClass(PrivateMsgAct.this, LoginAct.class);
							startActivity(intent);
						}

					});
					alertbox.show();
				}
				else
				{
					final Intent intent = new Intent();
					intent.setClass(PrivateMsgAct.this, PreviewMsgAct.class);
					startActivity(intent);
				}
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(currentBook.Title);
		ImageView sellerImage = (ImageView) findViewById(R.id.sellerProfileImg);
		// The header picture shows the other party: the buyer's image when this user is the
		// seller, the seller's image otherwise.
		if(iAmSeller)
			currentBook.downloadImage(sellerImage, 1, currentBook.BuyerUrlImage);
		else 	
			currentBook.downloadImage(sellerImage, 0, currentBook.SellerUrlImage);

		ImageView im = (ImageView) findViewById(R.id.bookimage);
		currentBook.downloadImage(im);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Starts the first load with the book id and this user's id, which the server receives as
		// sellerId.
		GetMessageAsync getmsg = new GetMessageAsync();
		getmsg.execute(currentBook.id,LivrocApp.My_Id);
		progressBar.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the book so that onCreate's savedInstanceState branch rebuilds the same thread
	    // after recreation.
	    outState.putBundle("book", currentBook.getBundle());
	}
	
	public void onRestart() {
		super.onRestart();
		MenuListFragment.restarted(this);
	}
	
	@Override
	public void onItemSelected(int position, float y) {
		menu.toggle();	
	}

	/**
	 * Fetches the thread for a book in the background and turns the JSON reply into rows on the UI
	 * thread. doInBackground returns either the response body or one of two marker strings. It
	 * returns "Error" when the URL is malformed or the request fails while offline, and "null"
	 * when the body could not be read.
	 */
	public class GetMessageAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;

			try {
				// params[0] is the book id and params[1] the user id. The session token is added
				// only when one is stored.
				URL url = new URL("https://www.shelfmarket.example/rest/service/conversations?id=" + params[0] + "&sellerId=" + params[1] + "&clientType=android&clientVersion=" + LivrocApp.version+ (LivrocApp.My_Session.equals("")? "" : "&sessionToken="+LivrocApp.My_Session));
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";

			} catch (IOException e) {
				e.printStackTrace();
				// An IO failure while still online does not return here. result stays null, so
				// result.close() below throws, and the Throwable handler turns that into "null".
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
			// "null" shows a toast, "Error" shows a no-connection dialog, and anything else is
			// parsed as a JSON array of messages.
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
				} else {
					JSONArray json;
					try {
						JSONObject obj;
						json = new JSONArray(result);
						// The list is cleared first so that a reload after sending replaces the
						// rows instead of adding duplicates.
						MessageList.clear();
						for(int i=0;i<json.length();i++)
						{
							obj = json.getJSONObject(i);
							LivrocMsg m = new LivrocMsg();
							// The authorLabel "ME" marks the user's own message, shown with the
							// localized "me" label and the mymessage layout. Any other label takes
							// the other party's name.
							if(obj.getString("authorLabel").equals("ME"))
							{
								m.Title = main.getResources().getString(R.string.me);
								m.isMine = true;
							}
							else
								if(iAmSeller)
									m.Title = currentBook.BuyerName;
								else
									m.Title = currentBook.SellerName;
							m.Msg = obj.getString("text");
							// lastUpdate is read as epoch milliseconds and formatted as
							// day/month/year with an unpadded hour, so 9:05 rather than 09:05.
							long time = obj.getLong("lastUpdate");
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm"); 	
							m.Date = sdf.format(time);
							MessageList.add(m);
						}
						  ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
						  // A new adapter is set on every load. The progress bar is hidden only
						  // when the list view is found.
						  if (ListBook != null)
						  {
							  ListBook.setAdapter(new MessageAdapter(main, MessageList));
							  progressBar.setVisibility(ProgressBar.INVISIBLE);
						  }
					} catch (JSONException e) {
						e.printStackTrace();
						progressBar.setVisibility(ProgressBar.INVISIBLE);
						Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}
	/**
	 * Posts one message for a book and, on success, starts GetMessageAsync to reload the whole
	 * thread. It uses the same "Error" and "null" markers as GetMessageAsync.
	 */
	public class SendMessageAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;

			try {
				String n = params[1];
				 try {
					 // The text is URL-encoded as UTF-8 so that spaces, & and = in it stay inside
					 // the message parameter. For example, "hi & bye" becomes "hi+%26+bye". If the
					 // encoding fails, the raw text is sent.
					 n = URLEncoder.encode(n, "UTF-8");
				 }
				 catch (UnsupportedEncodingException e) {
					 e.printStackTrace();
				 }
				// The author field is SELLER or BUYER according to iAmSeller.
				URL url = new URL("https://www.shelfmarket.example/rest/service/sendConversation?bookId=" + params[0] 
						+ (iAmSeller ? "&author=SELLER" : "&author=BUYER") +
						"&message=" + n + "&clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("")? "" : "&sessionToken="+LivrocApp.My_Session));
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";

			} catch (IOException e) {
				e.printStackTrace();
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
				} else {// message sent, reload the conversation
					// Any reply that is not a marker counts as sent, and its content is not
					// inspected.
					GetMessageAsync get = new GetMessageAsync();
					get.execute(currentBook.id,LivrocApp.My_Id);
				}
			} else {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}
	/**
	 * Turns MessageList into list rows, choosing the row layout for each message from isMine.
	 */
	private class MessageAdapter extends BaseAdapter {

		Context context;
		private Vector<LivrocMsg> msg;

		public MessageAdapter(Context context, Vector<LivrocMsg> c) {
			this.context = context;
			msg = c;
		}

		public int getCount() {
			return msg.size();
		}

		public Object getItem(int arg0) {
			return msg.get(arg0);
		}

		public long getItemId(int position) {
			// Every row reports the id 0.
			return 0;
		}

		public View getView(int position, View v, ViewGroup parent) {

			ViewHolder holder = null;
			LivrocMsg m = msg.get(position);
			// always inflate: the row layout depends on the message author
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(m.isMine)
				v = inflater.inflate(R.layout.mymessage, null);
			else
				v = inflater.inflate(R.layout.othermessage, null);
			// The holder only groups the row's three text views for this call. It is not attached
			// to the row as a tag.
			holder = new ViewHolder();
			holder.Title = (TextView) v.findViewById(R.id.name);
			holder.Msg = (TextView) v.findViewById(R.id.msg);
			holder.Date = (TextView) v.findViewById(R.id.date);

			holder.Title.setText(m.Title);
			holder.Msg.setText(m.Msg);
			holder.Date.setText(m.Date);
			return v;
		}

	}

	private class ViewHolder {
		public TextView Msg;
		public TextView Title;
		public TextView Date;
	}
}
