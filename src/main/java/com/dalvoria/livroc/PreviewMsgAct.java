/*
 * Shows the current user's book conversations and lets each one open its private message thread.
 * onCreate sets up the sliding side menu and the header buttons, then starts
 * GetPreviewMessageAsync to fetch the conversation list over HTTP. onPostExecute hands the body to
 * getBookList, which parses it into BookList sorted newest first. A MessageAdapter over that same
 * Vector then fills the list. The strings "Error" and "null" returned from the background step
 * select a no-connection dialog or a toast instead.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewMsgAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {
	
	/**
	 * Set to this in onCreate. Inner classes and callbacks use it as their Context.
	 */
	PreviewMsgAct main = null;
	SlidingMenu menu;

	Handler mhandler = new Handler();
	ProgressBar progressBar;
	boolean iAmSeller = false;
	int Status=0;
	/**
	 * Owned here and shared by reference with MessageAdapter, so getBookList fills it before the
	 * adapter is set.
	 */
	Vector<Book> BookList = new Vector<Book>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		main = this;
		
		setContentView(R.layout.messagepreview);

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		int mWidth = display.getWidth();  
		// The menu width aims at titles_size plus slidingmenu_offset, with the behind offset set
		// to the screen width minus both. For example, a 720 px screen with 200 and 100 gives an
		// offset of 420 and a 300 px menu. When the two do not fit, the fixed offset resource is
		// used instead.
		int w=(int)main.getResources().getDimension(R.dimen.titles_size);
		int mw=(int)main.getResources().getDimension(R.dimen.slidingmenu_offset);
		if (w+mw<mWidth) menu.setBehindOffset(mWidth-w-mw);
		else             menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);
        
        findViewById(R.id.credit_msg).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Intent intent = new Intent(); 
				 intent.setClass(main, CreditAct.class);
				 startActivity(intent);
			 }
		});
        
        // Credits are written only with a session; otherwise the layout's text stays.
        if (LivrocApp.loggedIn) ((TextView)findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
        
        TextView MainIcon = (TextView) findViewById(R.id.MainIcon);
        MainIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(main, LivrocAct.class); 
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);
			}
		});
        
        LinearLayout back = (LinearLayout) findViewById(R.id.Back);
        back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        LinearLayout button_msg = (LinearLayout) findViewById(R.id.button_msg);
        button_msg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
        // The user id becomes the sellerId query parameter. The progress bar stays visible until
        // onPostExecute hides it.
        GetPreviewMessageAsync getmsg = new GetPreviewMessageAsync();
    	getmsg.execute(new String[] {LivrocApp.My_Id});
    	progressBar.setVisibility(View.VISIBLE);
    	
    }
	
	public void onRestart() {
    	super.onRestart();
    	// Repoints the menu's shared activity field at this screen, since another screen may have
    	// replaced it while this one was stopped.
    	MenuListFragment.restarted(this);
    }
	
	public class GetPreviewMessageAsync extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			InputStream result = null;
			HttpURLConnection httpConn = null;
			
			String apiURL = "https://www.shelfapi.example/rest/service";
			
			try {
				StringBuilder url = new StringBuilder(apiURL);
				url.append("/previewConversations");
				url.append("?sellerId="+params[0]);
				url.append("&clientType="+"android");
				url.append("&clientVersion="+LivrocApp.version);
				// The session token is appended only when one is stored.
				if (!LivrocApp.My_Session.equals("")) url.append("&sessionToken="+LivrocApp.My_Session);
				
				URL urlCast = new URL(url.toString());
				httpConn = (HttpURLConnection) urlCast.openConnection();
				result = httpConn.getInputStream();
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				if (!LivrocApp.isOnline()) {
					return "Error";
				}
			}
			
			String s="";
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch (Throwable e) {
				e.printStackTrace();
				s = "null";
			} finally {
				// Releases the connection on every path that reaches the read, including read
				// failures.
				if (httpConn != null) httpConn.disconnect();
			}

			return s;
			
		}

		@Override
		protected void onPostExecute(String result) {
			// "null" means the body could not be read, and "Error" means no connection or a bad
			// URL. Anything else is parsed as the conversation list.
			if (!result.equals("null")) {
				if (result.equals("Error"))         
					{
					
					mhandler.post(new Runnable() {
						public void run() {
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
				else 
					{
					getBookList(result);
					ListView ListBook = (ListView)main.findViewById(R.id.ListBook);
					// The adapter is set and the spinner hidden only when the list view exists in
					// the current layout.
					if (ListBook!=null) {
						ListBook.setAdapter(new MessageAdapter(main, BookList));
						progressBar.setVisibility(View.INVISIBLE);
					}
					}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
	
	private class ViewHolder {
		public TextView Title;
		public TextView Msg;
		public TextView Date;
		public TextView NumMsg;
		public ImageView img;
	}
	
	/**
	 * Adapter over the conversation Vector. getItemId returns 0 for every row, so row ids carry no
	 * meaning here.
	 */
	private class MessageAdapter extends BaseAdapter {
		
		Context context;
		private Vector<Book> msg;

		public MessageAdapter(Context context, Vector<Book> c) {
		      this.context = context;
		      msg = c;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder = null;
			final Book b = msg.get(position);
			// every row is inflated anew, recycled views are not reused
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.previewrowmessage, null);
			holder = new ViewHolder();
			holder.Title = (TextView) v.findViewById(R.id.title);
			holder.Msg = (TextView) v.findViewById(R.id.msg);
			holder.Date = (TextView) v.findViewById(R.id.date);
			holder.img = (ImageView) v.findViewById(R.id.bookimage);
			holder.NumMsg = (TextView) v.findViewById(R.id.messagenumtext);
			
			// Image loading is handed to the Book along with this row's ImageView.
			b.downloadImage(holder.img);
			holder.Title.setText(b.Title);
			holder.Msg.setText(b.Msg.Msg);
			holder.Date.setText(b.Msg.Date);
			holder.NumMsg.setText(""+b.totalMessages);
			
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(); 
					// The thread screen learns the user's role by comparing the book's sellerId
					// with the current user id. The whole book is passed as a Bundle.
					if (b.sellerId.equals(LivrocApp.My_Id)) intent.putExtra("iAmSeller", true);
					else                                    intent.putExtra("iAmSeller", false);
					intent.putExtra("book", b.getBundle());
					intent.setClass(PreviewMsgAct.this, PrivateMsgAct.class);
					startActivity(intent);
				}
			});
			
			return v;
		}
		
		@Override
		public int getCount() {
		    return msg.size();
		}

		@Override
		public Object getItem(int arg0) {
		      return msg.get(arg0);
		}

		@Override
		public long getItemId(int position) {
		      return 0;
		}
	}
	
	/**
	 * Parses the response into BookList, replacing earlier content; each old Book is cleared
	 * before the list is emptied. A body that is not a JSON array is caught by the outer handler
	 * and leaves the list empty. Like an array with no usable entries, that ends in the no-results
	 * toast.
	 */
	public void getBookList(String result) {
		
		try { 
			
			for (Book b : BookList) {
				b.clear();
			}
			BookList.clear();
			JSONArray json = new JSONArray(result);
			for(int i = 0; i < json.length(); i++) {
			// a conversation that lacks a field is left out, the others are still shown
			try {
			JSONObject obj = json.getJSONObject(i);
			Book b = new Book();
			
			// Distance is set only when the entry has a geoPoint. It is kilometres from the user's
			// stored position when that is known, and 0 otherwise. distanceTo returns metres, so
			// 2500 m becomes 2.5. Without a geoPoint the Book keeps its default distance.
			if (!obj.isNull("geoPoint")) {
				if (LivrocApp.My_lat!=null && LivrocApp.My_lon!=null) {					
					JSONObject geoPoint = obj.getJSONObject("geoPoint");
					double lat = geoPoint.getDouble("latitude");
					double lon = geoPoint.getDouble("longitude");
					Location loc1=new Location("");
					loc1.setLatitude(lat);
					loc1.setLongitude(lon);
					Location loc2=new Location("");
					loc2.setLatitude(LivrocApp.My_latD);
					loc2.setLongitude(LivrocApp.My_lonD);
					b.distance = loc1.distanceTo(loc2) / 1000.0f;
				} else {
					b.distance = 0;
				}
			}
			
			// seller, buyer, info, its author array and listPrice are required; a missing one
			// throws and drops this entry.
			JSONObject seller = obj.getJSONObject("seller");
			
			b.SellerName = seller.getString("name");
			b.SellerUrlImage = seller.getString("urlImg");
			
			JSONObject buyer = obj.getJSONObject("buyer");
			
			b.BuyerName = buyer.getString("name");
			b.BuyerUrlImage = buyer.getString("urlImg");
			
			JSONObject info = obj.getJSONObject("info");
			
			JSONArray author = info.getJSONArray("author");
			
			JSONObject pricelist = info.getJSONObject("listPrice");
			
			LivrocMsg msg = new LivrocMsg();
			msg.Msg = obj.getString("lastMessage");
			// lastUpdateMessage is read as epoch milliseconds. It is kept raw for sorting and
			// formatted as day/month/two-digit year and hour:minute for display.
			long time = obj.getLong("lastUpdateMessage");
			b.timeOrder=time;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy H:mm");
			msg.Date = sdf.format(time);
			b.Msg = msg;
			
			b.PriceStr = pricelist.getString("FormattedPrice");
			
			b.Author = new String[author.length()];
			for(int j = 0; j < author.length(); j++) {
				b.Author[j] = author.getString(j);
			}
			
			b.Title    = info.getString("title");
			b.ISBN     = info.getString("isbn");
			// Fields guarded by isNull are optional and keep the Book's defaults when absent. The
			// unguarded ones are required.
			if (!obj.isNull("acceptCredits")) b.acceptCredits = obj.getBoolean("acceptCredits");
			if (!obj.isNull("credits"))       b.credits = obj.getInt("credits");
			b.id       = obj.getString("id");
			if (!obj.isNull("digitalMedia"))  b.digitalMedia = obj.getInt("digitalMedia");
			b.Price    = obj.getDouble("price");
			if (!obj.isNull("state"))         b.State	= obj.getInt("state");
			if (!obj.isNull("limit"))		  b.Limit = obj.getInt("limit");
			b.Status = obj.getString("status");
			if (!obj.isNull("buyerId"))       b.buyerId = obj.getString("buyerId");
			 
			JSONObject smallImage = info.getJSONObject("mediumImage");
			b.image = smallImage.getString("URL");
			// The release year is the last "-" separated part that is exactly four characters
			// long. For parts of lengths 4, 2 and 2 the first part is taken. With no such part, or
			// an empty string, releaseYear is left as it was.
			String res  = info.getString("releaseDate");
			if (!res.equals("")) {
				String[] arr = res.split("-");
				for (int j=0;j<arr.length;j++) {
					if (arr[j].length()==4) b.releaseYear=arr[j];
				}
			}
			b.publisher = info.getString("publisher");
			
			if (!obj.isNull("sellerId"))      b.sellerId = obj.getString("sellerId");
			// When the distance field contains "mazon", the book is flagged and info's
			// detailPageURL also becomes required.
			if (!obj.isNull("distance")) {
				if (obj.getString("distance").contains("mazon")) {
					b.isAmazon=true;
					b.detailUrl = info.getString("detailPageURL");
				}
			}
			b.totalMessages = obj.getInt("totalMessages");
			b.sellerRate = obj.getDouble("sellerRating");
			b.buyerRating = obj.getDouble("buyerRating");
			b.sellerTotalRatings = obj.getInt("sellerTotalRatings");
			b.buyerTotalRatings = obj.getInt("buyerTotalRatings");
			BookList.add(b);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
			
			// Sorts by timeOrder descending, so the most recent conversation comes first. Equal
			// times compare as 0 and keep their order, since Collections.sort is stable.
			Collections.sort(BookList, new Comparator<Book>() {
				public int compare(Book obj1, Book obj2)
				{
					if (obj1.timeOrder < obj2.timeOrder) return 1;
					else if (obj1.timeOrder == obj2.timeOrder) return 0;
					else return -1;
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		if (BookList.isEmpty()) {
			
			Toast t = Toast.makeText(main, R.string.NoResultMsg, Toast.LENGTH_SHORT);
			t.show();
			
		}
		
	}
	
	@Override
	public void onItemSelected(int position, float y) {
    	// The menu fragment calls this before each entry's action, so the menu toggles before any
    	// navigation starts.
    	menu.toggle();
	}

}
