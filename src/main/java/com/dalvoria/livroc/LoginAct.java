/*
 * Shows a login screen, but first checks whether it was opened from a push notification. For a
 * logged-in user, the JSON payload's "type" either forwards to another screen or loads a book by
 * id and opens its page without ever showing the form. Otherwise it builds the form inside a left
 * sliding menu and wires its buttons. Login runs LoginAsync, whose successful reply fills and
 * saves LivrocApp's static session fields, subscribes to push channels and closes the screen once
 * the user confirms. The dialog, mhandler and currentBook fields are shared between the click
 * handlers and the two tasks' onPostExecute.
 */
package com.dalvoria.livroc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu fragment's listener only so that picking any item closes or opens the
 * sliding menu.
 */
public class LoginAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {
	
	/**
	 * Created in onCreate after the notification checks, so it stays null when onCreate returns
	 * early for types "3" and "4".
	 */
	SlidingMenu menu;
	
	/**
	 * Holds this activity so that anonymous listeners and the inner tasks can pass it as the
	 * Context for intents, dialogs and toasts.
	 */
	LoginAct main;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		main = this;	
		
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The payload is read only while a user is logged in; a logged-out user always gets
			// the login form.
			String strData =  extras.getString("com.parse.Data", null);
				if (strData != null && LivrocApp.loggedIn) {
				JSONObject json;
				try {
					json = new JSONObject(strData);
					// getString throws JSONException when "type" is absent; the catch below then
					// just falls through to the login form.
					String value = json.getString("type"); 
					if(value != null) {					
						if(value.equals("5")) {
							final Intent i = new Intent();
				    		i.setClass(this, PreviewMsgAct.class);
				    		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    		startActivity(i);
				    		// No return follows, so the rest of onCreate still builds the login
				    		// layout while this activity finishes.
				    		finish();
						}
						if(value.equals("0")) {
							final Intent i = new Intent();
				    		i.setClass(this, LivrocAct.class);
				    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    		startActivity(i);
				    		finish();
						}
						if(value.equals("3")) {
							// For types "3" and "4" the payload also carries a book id; getString
							// throws if it is missing, which lands in the catch and shows the
							// login form instead.
							String Id = json.getString("id");
							
							GetWholeBookDetail getWholeBookDetail = new GetWholeBookDetail();
		            		getWholeBookDetail.type = 3;
		            		// The task fetches the book and opens BookPageAct with Status 1 for
		            		// type 3 or Status 2 for type 4.
		            		getWholeBookDetail.execute(new String[]{ Id });
		            		
		            		// Returning skips setContentView, so the screen has no layout while
		            		// the book loads and is finished by the task.
		            		return;
						}
						if(value.equals("4")) {
							String Id = json.getString("id");
							
							GetWholeBookDetail getWholeBookDetail = new GetWholeBookDetail();
		            		getWholeBookDetail.type = 4;
		            		getWholeBookDetail.execute(new String[]{ Id });
							
		            		return;
						}
					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		setContentView(R.layout.login);
		
		menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        
        // The menu is meant to show w + mw pixels. For example, a 1080 px screen with w = 600 and
        // mw = 100 gets a behind offset of 380, leaving a 700 px menu.
        int mWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int w = (int)main.getResources().getDimension(R.dimen.titles_size);
        int mw = (int)main.getResources().getDimension(R.dimen.slidingmenu_offset);
        
        if(w + mw < mWidth) {	        
        	menu.setBehindOffset(mWidth - w - mw);
        }else{
        	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);

		findViewById(R.id.credit_msg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
	    		intent.setClass(main, CreditAct.class);
	    		startActivity(intent);
			}			
		});
		
		// The credit count is filled only for a logged-in user; otherwise the layout's own text
		// stays.
		if(LivrocApp.loggedIn) {
			((TextView)findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
		}
       
        TextView MainIcon = (TextView)findViewById(R.id.MainIcon);

        MainIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(main, LivrocAct.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main.startActivity(i);
            }
        });


        final EditText mail = (EditText)findViewById(R.id.emailedit);
		final EditText pass = (EditText)findViewById(R.id.passedit);
		final TextView Login = (TextView)findViewById(R.id.Login);
		
		// Both fields get an identical watcher, so editing either one re-checks both and the
		// button looks active only while neither field is empty.
		TextWatcher mailwatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	if ((!mail.getText().toString().equals("")) && (!pass.getText().toString().equals(""))) {
            		Login.setBackgroundResource(R.drawable.login_active);
            	} else {
            		Login.setBackgroundResource(R.drawable.login_inactive);
            	}
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
        };
        
		mail.addTextChangedListener(mailwatcher);
		
		TextWatcher passwatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	if ((!mail.getText().toString().equals("")) && (!pass.getText().toString().equals(""))) {
            		Login.setBackgroundResource(R.drawable.login_active);
            	} else {
            		Login.setBackgroundResource(R.drawable.login_inactive);
            	}
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
        };

		pass.addTextChangedListener(passwatcher);
        Login.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            	// This repeats the watchers' check, so tapping the inactive-looking button with an
            	// empty field does nothing.
            	if (!mail.getText().toString().equals("") && !pass.getText().toString().equals("")) {
            		
            		String username = mail.getText().toString();
            		try {
            			// The email is URL-encoded here and passed as is into the query, while the
            			// password is encoded inside the task. If encoding fails, the raw email is
            			// sent.
            			username = URLEncoder.encode(username, "UTF-8");
            		} catch (UnsupportedEncodingException e) {
            			e.printStackTrace();
            		}
            		
            		LoginAsync l = new LoginAsync();
            		l.execute(new String[] { username, pass.getText().toString() });
            		
            		// onPostExecute is posted to this same UI thread, so it cannot run before this
            		// assignment even though execute was called first. The dialog is not
            		// cancelable and every onPostExecute branch dismisses it.
            		dialog = new ProgressDialog(main);
                    dialog.setCancelable(false);
                    dialog.setMessage("");
                    dialog.show();
            	}
            }
        });

        LinearLayout back = (LinearLayout)findViewById(R.id.Back);
        back.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
              finish();
          }
        });
        
        LinearLayout message = (LinearLayout)findViewById(R.id.button_msg);
        message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Messages need a session; a logged-out user only gets an alert with an empty OK
				// handler.
				if(!LivrocApp.loggedIn) {
        			AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
        			
        			alertbox.setTitle(R.string.Warning);
        			alertbox.setMessage(R.string.NotLoggedIn);
        			alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface arg0, int arg1) {
        				}
        			});
        			
        			alertbox.show();
				} else {
					Intent intent = new Intent();
		            intent.setClass(LoginAct.this, PreviewMsgAct.class);
		            startActivity(intent);
				}				
			}        	
        });
        
        TextView forgotten = (TextView)findViewById(R.id.forgotten);
        forgotten.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
              Intent intent = new Intent();
              intent.setClass(LoginAct.this, ForgottenAct.class);
              startActivity(intent);
          }
        });
        
        TextView register = (TextView)findViewById(R.id.register);
        register.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
              Intent intent = new Intent();
              intent.setClass(LoginAct.this, RegisterAct.class);
              startActivity(intent);
          }
        });   
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Lets the menu fragment refresh itself for this activity whenever the screen comes back
		// from the stopped state.
		MenuListFragment.restarted(this);
	}
	
	/**
	 * Created by the login click handler and dismissed in LoginAsync.onPostExecute.
	 */
	ProgressDialog dialog;
	
	ProgressBar progressBar;
	
	/**
	 * Filled by GetWholeBookDetail and bundled into the intent for the book page.
	 */
	Book currentBook;
	
	@Override
	public void onItemSelected(int position, float y) {
		// The position and y values are ignored.
		menu.toggle();
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it show
	 * their alerts on the UI thread.
	 */
	Handler mhandler = new Handler();
	
	/**
	 * Runs the login request off the UI thread. doInBackground returns the reply body or one of
	 * two markers: "Error" when no connection could be made, or "null" when no body could be read.
	 */
	public class LoginAsync extends AsyncTask<String, Void, String> {
		/**
		 * Kept so that a successful login can store the plain password in LivrocApp.My_Pass.
		 */
		String pass = "";
		@Override
		protected String doInBackground(String...params) {
			InputStream result = null;
			HttpURLConnection httpConn = null;
			try {
				pass = params[1];
				URL url = new URL("https://www.service.example/rest/parse/loginUser?email=" + params[0] + "&password=" + URLEncoder.encode(params[1], "UTF-8"));
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();		
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				// A malformed URL is reported as a connection error.
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				
				// When the device is online, execution falls through with result still null.
				// result.close() or the conversion then throws, the Throwable catch sets "null",
				// and the user gets the generic error toast instead of the no-connection alert.
				if(LivrocApp.isOnline() == false) {
					return "Error";
				}
			}
		    	
		    // The "null" marker is returned whenever the body cannot be read, including a JSON
		    // reply of literally null.
		    String s = "null";

		    try {
		    	s = LivrocApp.convertStreamToStringFast(result);
		        result.close();
		    } catch (Throwable e) {
				e.printStackTrace();
				s = "null";
		    } finally {
		    	// The connection is released on every path after the body is read. The early
		    	// "Error" returns skip this.
		    	if (httpConn != null) httpConn.disconnect();
		    }
		    
		    return s;
			
		}
		
		@Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String result) { 
            // There are three outcomes: "null" gives a toast, "Error" gives the no-connection
            // alert, and anything else is parsed as the login reply.
            if(!result.equals("null")) {
            	if(result.equals("Error")) {
            		dialog.dismiss();
            		// The alert is posted rather than shown directly, after the progress dialog
            		// has been dismissed.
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
                } else {
                	dialog.dismiss();
                	
                	JSONObject json;
					try {
						json = new JSONObject(result);
						
						// errorCode 0 means success. Any other value shows the server's errorDesc
						// text.
						final int error = json.getInt("errorCode"); 
						if(error == 0) {
							// These getString and getInt calls throw JSONException for a missing
							// key, so a partial reply can leave some globals updated while
							// loggedIn stays false.
							LivrocApp.My_Id = json.getString("id");
							LivrocApp.My_Pass = pass;
							// The email is taken from the field's current text, not from the
							// encoded value sent in the request.
							LivrocApp.My_Email = ((EditText)findViewById(R.id.emailedit)).getText().toString();
							LivrocApp.My_Session = json.getString("sessionToken");
							LivrocApp.My_Name = json.getString("name");
							LivrocApp.My_Credit = json.getInt("credit");
							LivrocApp.My_Url = json.getString("urlImg");
							
							// "phone" is optional; when it is absent or JSON null, the previous
							// My_Phone value is left as it was.
							if (!json.isNull("phone")) {							
								LivrocApp.My_Phone = json.getString("phone");
							}
							
							// The session is saved before loggedIn is set, so LivrocApp.SaveData
							// runs with every field already filled.
							LivrocApp.SaveData();
							LivrocApp.loggedIn = true;
							
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                			
                			alertbox.setTitle(R.string.Warning);
                			alertbox.setMessage(R.string.LoginSuccess);
                			// Confirming the success alert closes the login screen.
                			alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface arg0, int arg1) {
                					if(error == 0) {
                						finish();
                					}
                				}
                			});
                			
                			//Parse.com: allow user to receive push notifications to phone
                    		ParsePush.subscribeInBackground("user_" + LivrocApp.My_Id, new SaveCallback() {
                    			  @Override
                    			  public void done(ParseException e) {
                    			  }
                    			});
                    		
                    		//Parse.com: allow user to receive global push notifications to phone
                    		ParsePush.subscribeInBackground("global", new SaveCallback() {
                    			  @Override
                    			  public void done(ParseException e) {
                    			  }
                    			});
                    		
                			// Both subscriptions above start in the background before this alert
                			// appears. They subscribe to "user_" plus the new id and to "global",
                			// and their callbacks ignore any ParseException, so a failed
                			// subscription does not affect the login.
                			alertbox.show();
						} else {
							// A missing errorDesc throws JSONException and ends in the generic
							// error toast.
							String str = json.getString("errorDesc");
							
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                			
                			alertbox.setTitle(R.string.Warning);
                			alertbox.setMessage(str);
                			alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface arg0, int arg1) {}
                			});
                			
                			alertbox.show();
						}					
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
					}
                }		    		
            } else {
            	dialog.dismiss();
            	Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {}
		
	}

	/**
	 * Loads one book by id for the notification path. The request is made off the UI thread and
	 * returns the same "Error" or "null" markers as LoginAsync. onPostExecute builds a Book and
	 * opens its page.
	 */
	public class GetWholeBookDetail extends AsyncTask<String, Void, String> {
		/**
		 * Set by onCreate before execute; it selects the Status extra (3 gives 1, 4 gives 2). Any
		 * other value opens nothing.
		 */
		int type = 0;
		
		@Override
		protected String doInBackground(String...params) {
			
			InputStream result = null;
			HttpURLConnection httpConn = null;
			
			try {
				// The session token is appended only when My_Session is non-empty, so a logged-out
				// request carries just the client type and version.
				URL url = new URL("https://www.service.example/rest/service/book/" + params[0] + "?clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("") ? "" : ("&sessionToken=" + LivrocApp.My_Session)));
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();		
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				
				// As in LoginAsync, an IOException while online ends as "null" once reading the
				// null stream fails.
				if(LivrocApp.isOnline() == false) {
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
		    } finally {
		    	if (httpConn != null) httpConn.disconnect();
		    }
		    
		    return s;
			
		}
		
        @Override
        protected void onPostExecute(String result) { 
            if(!result.equals("null")) {
            	if(result.equals("Error")) {
            		// Cancel on this alert finishes the activity. That is how the "Error" case,
            		// which the check below skips, closes the screen.
            		mhandler.post(new Runnable() {
						public void run() {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                			
                			alertbox.setTitle(R.string.Warning);
                			alertbox.setMessage(R.string.NoConnection);
                			alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                				public void onClick(DialogInterface arg0, int arg1) {
                					finish();
                				}
                			});
                			
                			alertbox.show();
						}
					});            		
                } else {                					
                	try {
						JSONObject obj = new JSONObject(result);
						// "info" holds the catalogue data (authors, price, title, images). The
						// top-level object holds the listing data (seller, buyer, state, ratings).
						JSONObject info = obj.getJSONObject("info");
						
						//Author
	   					JSONArray author = info.getJSONArray("author");
	   					
	   					//listPrice
	   					JSONObject pricelist = info.getJSONObject("listPrice");
	   					
	   					//New book
	   					Book b = new Book();
	   					
	   					//listPrice
	    				b.PriceStr = pricelist.getString("FormattedPrice");
	    				
	    				//Author
	   					b.Author = new String[author.length()];	                			
	   					
	   					// Author keeps the reply's order, and an empty array gives a zero-length
	   					// Author.
	   					for (int j = 0; j < author.length(); j++) {
	   						b.Author[j] = author.getString(j);
	   					}
	   					
	   					//Title
	   					b.Title = info.getString("title");
	   					
	   					//ISBN
	   					b.ISBN = info.getString("isbn");
	   					
	   					b.id = obj.getString("id");
	   					b.digitalMedia = obj.getInt("digitalMedia");
	   					
	   					// Keys checked with isNull are optional; if they are absent or JSON null,
	   					// the Book keeps its default values.
	   					if (!obj.isNull("category")) {
	   						b.category = obj.getInt("category");
	   					}
	   					
	   					b.Price = obj.getDouble("price");
	   					b.State = obj.getInt("state");
	   					
	   					if (!obj.isNull("limit")) {
	   						b.Limit = obj.getInt("limit");
	   					}
	   					
	   					b.Status = obj.getString("status");
	   					b.buyerId = obj.getString("buyerId");
	   					
	   					if (!info.isNull("description")) {
		    				b.description = info.getString("description");
		    			}
	    				
	   					JSONObject ims = info.getJSONObject("mediumImage");
	    				b.image = ims.getString("URL");
	    				
	    				// Distance is computed only when a user position is known; otherwise it is
	    				// 0. The geoPoint is then required, and a missing one throws and aborts
	    				// the parse.
	    				if((LivrocApp.My_lat != null) && (LivrocApp.My_lon != null)) {
	    					JSONObject geoPoint = obj.getJSONObject("geoPoint");
		    				double lat = geoPoint.getDouble("latitude");
		    				double lon = geoPoint.getDouble("longitude");
		    				
		    				Location loc1 =  new Location("");
		    				loc1.setLatitude(lat);
		    				loc1.setLongitude(lon);
		    				
		    				Location loc2 =  new Location("");
		    				loc2.setLatitude(LivrocApp.My_latD);
		    				loc2.setLongitude(LivrocApp.My_lonD);
		    				
		    				// distanceTo gives metres, so dividing by 1000 stores kilometres. For
		    				// example, 2500 m becomes 2.5.
		    				b.distance = loc1.distanceTo(loc2) / 1000;
	    				} else {
	    					b.distance = 0;
	    				}
	    				
	    				b.publisher = info.getString("publisher");
	    				b.sellerId = obj.getString("sellerId");	    				
	    				b.buyerId = obj.getString("buyerId");
	    				b.sellerRate = obj.getDouble("sellerRating");
	    				b.buyerRating = obj.getDouble("buyerRating");
	    				
	    				String res = info.getString("releaseDate");
	    				
	    				// Any dash-separated part of exactly four characters becomes the year, and
	    				// the last such part wins. "2011-05-03" and "03-05-2011" both give "2011".
	    				if(!res.equals("")) {
	    					String arr[] = res.split("-");
	    					
	    					for(int j = 0; j < arr.length; j++) {
	    						if(arr[j].length() == 4) {
		    						b.releaseYear = arr[j];
		    					}
	    					}
	    				}
	    				
	    				b.sellerTotalRatings = obj.getInt("sellerTotalRatings");
	    				b.buyerTotalRatings = obj.getInt("buyerTotalRatings");
	    				b.totalMessages = obj.getInt("totalMessages");
	    				
	    				if (!obj.isNull("credits")) {
	    					b.credits = obj.getInt("credits");
	    				}
	    				
	    				// This is reached only when every required field above parsed. A
	    				// JSONException earlier leaves currentBook null, while one in the image
	    				// block below still leaves it set.
	    				currentBook = b;
	    				
	    				if (!obj.isNull("limit")) {
							currentBook.Limit = obj.getInt("limit");
						}
			            currentBook.Status = obj.getString("status");
			            currentBook.sellerId = obj.getString("sellerId");
			           	
			           	// ImageArray and BitmapArray
			           	if (!obj.isNull("urlImages")) {
			           		JSONArray images = obj.getJSONArray("urlImages");
			           		
			           		currentBook.ImageArray = new String[images.length()];
			           		// Only the URLs are filled here; each row of BitmapArray starts as
			           		// null.
			           		currentBook.BitmapArray = new byte[images.length()][];
			           		
			           		for (int k = 0; k < images.length(); k++) {
			           			String tmp = images.getString(k);
			           			currentBook.ImageArray[k] = tmp;
			           		}
			           	}
	    				
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }		    		
            }
            
            // No book could be loaded, nothing to open: the screen closes (after the alert when offline)
            if(currentBook == null) {
            	if(!result.equals("Error")) {
            		Toast.makeText(LoginAct.this, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            		finish();
            	}
            	return;
            }
            
            // Both types open the same page with "fromsell" true and differ only in Status, then
            // close this screen.
            if(type == 3) {
            	Intent intent = new Intent();
    			intent.putExtra("fromsell", true);
    			intent.putExtra("Status", 1);
    			intent.putExtra("book", currentBook.getBundle());
                intent.setClass(LoginAct.this, BookPageAct.class);
                startActivity(intent);
                finish();
            }else if(type == 4) {
            	Intent intent = new Intent();
    			intent.putExtra("fromsell", true);
    			intent.putExtra("Status", 2);
    			intent.putExtra("book", currentBook.getBundle());
                intent.setClass(LoginAct.this, BookPageAct.class);
                startActivity(intent);
                finish();
            } 
		}

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
		
	}
}
