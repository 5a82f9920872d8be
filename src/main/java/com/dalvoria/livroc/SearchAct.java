/*
 * Drives a book search screen with three tabs: a paged search against the remote service, and the
 * logged-in user's booked and bought books. The tab, filter, order and search controls reset the
 * shared paging state (startBook, maxNumBook, isStillSearchable) and start one of the AsyncTask
 * classes. Each task fetches JSON on a background thread and, back on the UI thread, hands it to
 * getBookList, which rebuilds or extends BookList for one of the two adapters to render.
 * BookAdapter asks for the next page itself when its last row is drawn, and the searching flag
 * guards that request. CurrentStatus records the visible tab, so results that arrive after a tab
 * switch are dropped.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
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
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu fragment's selection callback, so picking a menu entry closes the sliding
 * menu (see onItemSelected).
 */
public class SearchAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

	/**
	 * Reference to this activity, used by the anonymous listeners and inner task classes wherever
	 * a Context or the activity itself is needed.
	 */
	SearchAct main;
	SlidingMenu menu;
	
	/**
	 * Book whose row was tapped last. Both adapters' click listeners set it, and the two detail
	 * tasks read it, fill in its fields and pass its bundle on.
	 */
	Book currentBook;
	/**
	 * Spinner of whichever list layout is inflated at the moment. It must be looked up again after
	 * every inflate, because the views of the previous layout are removed from the container.
	 */
	ProgressBar progressBar;
	
	/**
	 * Sort codes. OrderStatus holds one of them and is sent as the order parameter of the search
	 * request; distance (0) is the default.
	 */
	final int ORDER_STATE_DISTANCE = 0;
	final int ORDER_STATE_PRICE = 1;
	final int ORDER_STATE_TITLE = 2;
	final int ORDER_STATE_AUTHOR = 3;
	final int ORDER_STATE_EDITOR = 4;
	final int ORDER_STATE_FEEDBACK = 5;
	/**
	 * Page size. Every paged request asks for this many books, and loading the next page moves
	 * startBook forward by it: 0, 20, 40 and so on.
	 */
	final int SEARCHNUM = 20;
	
	/**
	 * Search task in flight. It is kept so that each new search can cancel it before starting
	 * another; an AsyncTask that has been cancelled does not reach onPostExecute.
	 */
	GetGenericBooks searchgen = null;
	/**
	 * Cleared by getBookList when a response holds no books. This stops BookAdapter from asking
	 * for more pages until a new search sets it back to true.
	 */
	boolean isStillSearchable = true;
	
	int OrderStatus = ORDER_STATE_DISTANCE;
	/**
	 * A value of -1 means no condition filter, and the state parameter is then left out of the
	 * request.
	 */
	int SearchCondition = -1;
	/**
	 * Sent as the distance parameter of the search.
	 */
	int SearchRadius = 100;
	/**
	 * The two support flags together choose the digitalMedia parameter. Both true sends nothing;
	 * SearchSupportNotIncluded alone sends 1; any other combination, including both false, sends
	 * 0.
	 */
	boolean SearchSupportIncluded = true;
	boolean SearchSupportNotIncluded = true;
	/**
	 * FreeTime and Instruction choose the category parameter the same way. Both true sends
	 * nothing, FreeTime alone sends 1, and anything else sends 0.
	 */
	boolean FreeTime = true;
	boolean Instruction = true;
	/**
	 * Query text, already URL-encoded as UTF-8 by the search field handlers. An empty string means
	 * no query parameter is sent.
	 */
	String searchstr = "";
	
	/**
	 * Tab codes. CurrentStatus holds the visible one, each task compares it with its own tab
	 * before touching the list, and it is forwarded to the book and message pages.
	 */
	int STATUS_SEARCH = 0;
	int STATUS_PRENOTED = 1;
	int STATUS_BOUGHT = 2;
	
	int CurrentStatus = STATUS_SEARCH;
	
	/**
	 * Limit sent with each search. Every assignment in this class sets it to SEARCHNUM.
	 */
	int maxNumBook = SEARCHNUM;
	/**
	 * Offset of the page being requested. A value of 0 means a fresh search that replaces
	 * BookList; any other value appends to it.
	 */
	int startBook = 0;
	
	/**
	 * True from a search task's onPreExecute until its result, or a failed next page, has been
	 * handled. BookAdapter checks it so that redrawing the last row does not start a second page
	 * load.
	 */
	boolean searching = false;
	
	/**
	 * Created on the UI thread when the activity is constructed; the tasks post their
	 * no-connection alert through it.
	 */
	Handler mhandler = new Handler();
	
	/**
	 * Books of the current tab. getBookList writes it and resets clear it; the search tab's
	 * adapter works on a copy, while the booked and bought adapters use the vector itself.
	 */
	Vector<Book> BookList = new Vector<Book>();
	
    @Override
    public void onRestart() {
        super.onRestart();

        // Notify the menu fragment that we were restarted
        MenuListFragment.restarted(this);
    }
    
	/**
	 * Builds the sliding menu, wires the header, tab, filter, order and search controls, and then
	 * starts a first search with the default filters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.search);
		
		// configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        int mWidth = display.getWidth(); 
        
        // Both dimensions are read from resources in pixels and truncated to int.
        int w = (int) main.getResources().getDimension(R.dimen.titles_size);
        int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);
        
        // The menu gets exactly titles_size plus slidingmenu_offset of width when the screen is
        // wider than that sum. For example, a 720 px screen with 300 and 60 leaves 360 px of
        // content showing; narrower screens fall back to the fixed resource offset.
        if(w+mw < mWidth) {
        	menu.setBehindOffset(mWidth-w-mw);
        } else {
        	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        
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
		
		// Without a session, the credits view keeps the text the layout gives it.
		if(LivrocApp.loggedIn)	
			((TextView)findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));

		TextView MainIcon = (TextView)findViewById(R.id.MainIcon);
		MainIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(main, LivrocAct.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing LivrocAct instance
				// lower in the task and finishes the activities above it, instead of stacking a
				// new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);
			}
		});
		
		LinearLayout button_menu = (LinearLayout)findViewById(R.id.button_menu);
		button_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		
	    // Container whose single child is the current tab's list layout. It is final so that the
	    // tab listeners can reuse it.
	    final RelativeLayout ViewLayout = (RelativeLayout)findViewById(R.id.ViewLayout);
	    final LayoutInflater inflater = getLayoutInflater();
	    
	    // The search tab's list layout is inflated into the container at start; the other tabs
	    // replace it the same way.
	    View new_view = inflater.inflate(R.layout.searchlist, null);
	    ViewLayout.removeAllViews();
	    ViewLayout.addView(new_view);

	    ImageView Filter = (ImageView)new_view.findViewById(R.id.Filter);
	    ImageView Order = (ImageView)new_view.findViewById(R.id.Order);
	    
	    Filter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap, so it always starts from the current filter
				// fields.
				final FilterDialog dialog = new FilterDialog(main);
				FilterDialog.FilterListener listener = new FilterDialog.FilterListener() {
					
					@Override
					public void savedFilter(int condition, boolean support, boolean notsupport, boolean free,
							boolean inst, int radius) {
						
						// Saving filters stores them and restarts the search tab from the first
						// page. The new task reads these fields when it builds its URL, so they
						// must be assigned before execute.
						SearchCondition = condition;
						SearchRadius = radius;
						SearchSupportIncluded = support;
						SearchSupportNotIncluded = notsupport;
						FreeTime = free;
						Instruction = inst;						
						
						maxNumBook = SEARCHNUM;
						isStillSearchable = true;
						startBook = 0;
						CurrentStatus = STATUS_SEARCH;
						
						// Looked up again here because the tabs swap the list layout, and a kept
						// reference could point to a removed view.
						progressBar = (ProgressBar) findViewById(R.id.progressBar);
						progressBar.setVisibility(View.VISIBLE);
						// The running search is cancelled and the list emptied first, so no late
						// result from the old filters mixes with the new ones.
						if(searchgen != null) {
							searchgen.cancel(true);
							BookList.clear();
						}
						searchgen = new GetGenericBooks();
						searchgen.execute();
					}
				};
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.filter);
				// setDialog runs only once the dialog is showing, after the layout set just above
				// is in place. It receives the current values and the listener to call on save.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface arg0) {
						dialog.setDialog(SearchCondition, SearchSupportIncluded, SearchSupportNotIncluded, FreeTime, Instruction, SearchRadius, listener) ;	
					}
				});
				dialog.show();
			}
	    });
	    
	    Order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Built on each tap, and given the current OrderStatus through setDialog when
				// shown.
				final OrderDialog dialog = new OrderDialog(main);
				OrderDialog.OrderListener listener = new OrderDialog.OrderListener() {
					
					@Override
					public void savedOrder(int order) {
						// A new order restarts the list from offset 0. maxNumBook is left as it
						// is, which is always SEARCHNUM.
						isStillSearchable = true;
						startBook = 0;
						OrderStatus = order;
						BookList.clear();
						// Order is always by search
						CurrentStatus = STATUS_SEARCH;
						progressBar = (ProgressBar) findViewById(R.id.progressBar);
						progressBar.setVisibility(View.VISIBLE);
						if(searchgen != null) {
							searchgen.cancel(true);
							BookList.clear();
						}
						searchgen = new GetGenericBooks();
						searchgen.execute();
					}
				};
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.order);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface arg0) {
						dialog.setDialog(OrderStatus, listener) ;	
					}
				});
				dialog.show();
			}
		});
	    
	    // Search field. A newline entering its text starts the search, and afterTextChanged
	    // removes every newline so the field stays on one line.
	    final EditText SearchEdit = (EditText) new_view.findViewById(R.id.Search);
		TextWatcher searchWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Walks backwards so that deleting a character does not shift the positions still
				// to be checked.
				for (int i=s.length(); i > 0; i--)  {
					if(s.subSequence(i-1, i).toString().equals("\n"))
		              	s.replace(i-1, i, "");
		        }
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Each newline found starts a search with the text stripped of newlines. With two
			// newlines the search starts twice, and the second run cancels the task the first one
			// started.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				for (int i=0; i < s.length(); i++) {
					if(s.charAt(i) == '\n') {

						String str = SearchEdit.getText().toString().replace("\n","");
						try {
							// URL encoding turns spaces into '+' and other reserved characters
							// into %XX escapes, so the text can go straight into the query string;
							// for example, "harry potter" becomes "harry+potter".
							str = URLEncoder.encode(str, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// Java always supports UTF-8, so this branch is not expected to run;
							// if it did, str would keep the raw text.
							e.printStackTrace();
						}
						InputMethodManager imm = (InputMethodManager)main.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						// Closes the soft keyboard once the search has been submitted.
						imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
						
						maxNumBook= SEARCHNUM;
						isStillSearchable = true;
						startBook = 0;
						searchstr = str;
						
						if(searchgen != null) {
							searchgen.cancel(true);
							BookList.clear();
						}
						searchgen = new GetGenericBooks();
						searchgen.execute();
						// Uses the progressBar field, which the last inflate path pointed at the
						// current layout's spinner.
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		};  
	    
	    ImageView Magnify = (ImageView)new_view.findViewById(R.id.Magnify);
	    // The magnifier icon starts the same search as a typed newline.
	    Magnify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String str = SearchEdit.getText().toString().replace("\n","");

				try {
					str = URLEncoder.encode(str, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				searchstr = str;
				maxNumBook = SEARCHNUM;
				isStillSearchable = true;
				
				startBook = 0;
				if(searchgen != null) {
					searchgen.cancel(true);
					BookList.clear();
				}
				searchgen = new GetGenericBooks();
				searchgen.execute();
				progressBar.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)main.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
			}
	    });
	    SearchEdit.addTextChangedListener(searchWatcher);
	    
        // Tab labels. The selected one is drawn orange (0xffff6e00) and the other two black.
        final TextView Search = (TextView)findViewById(R.id.Search);
        final TextView Prenote = (TextView)findViewById(R.id.Prenote);
        final TextView Bought = (TextView)findViewById(R.id.Bought);
	    
        // Rebuilds the search tab from scratch: a new layout, fresh listeners on its controls, and
        // a search from offset 0 that keeps the filters and order. searchstr is not reset here, so
        // the last query is sent again.
        Search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hands a fixed tab label to a LivrocApp helper before the switch.
				LivrocApp.sendFlurry("Cerca/Cerca");
				
				Search.setTextColor(0xffff6e00);
				Prenote.setTextColor(Color.BLACK);
				Bought.setTextColor(Color.BLACK); 
			    
				// Removing the old views also drops the controls and spinner that belonged to
				// them, which is why everything below is wired again.
				ViewLayout.removeAllViews();
	 
			    View new_view = inflater.inflate(R.layout.searchlist, null);
			    ViewLayout.addView(new_view);
			    ImageView Filter = (ImageView) new_view.findViewById(R.id.Filter);
			    ImageView Order = (ImageView) new_view.findViewById(R.id.Order);
			    // The filter and order handlers repeat the ones from onCreate for the new layout's
			    // icons.
			    Filter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final FilterDialog dialog = new FilterDialog(main);
						FilterDialog.FilterListener listener = new FilterDialog.FilterListener() {
							
							@Override
							public void savedFilter(int condition, boolean support, boolean notsupport, boolean free,
									boolean inst, int radius) {
								
								SearchCondition = condition;
								SearchRadius = radius;
								SearchSupportIncluded = support;
								SearchSupportNotIncluded = notsupport;
								FreeTime = free;
								Instruction = inst;
								
								maxNumBook = SEARCHNUM;
								isStillSearchable = true;
								startBook = 0;
								CurrentStatus = STATUS_SEARCH;
								
								progressBar = (ProgressBar) findViewById(R.id.progressBar);
								progressBar.setVisibility(View.VISIBLE);
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchgen = new GetGenericBooks();
								searchgen.execute();
							}
						};
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.filter);
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface arg0) {
								dialog.setDialog(SearchCondition, SearchSupportIncluded, SearchSupportNotIncluded, FreeTime, Instruction, SearchRadius, listener) ;	
							}
						});
						dialog.show();
					}
				});
			    
			    Order.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						final OrderDialog dialog = new OrderDialog(main);
						OrderDialog.OrderListener listener = new OrderDialog.OrderListener() {
							
							@Override
							public void savedOrder(int order) {
								
								isStillSearchable = true;
								startBook = 0;
								
								OrderStatus = order;
								BookList.clear();
								// Order is always by search
								CurrentStatus = STATUS_SEARCH; 
								progressBar = (ProgressBar) findViewById(R.id.progressBar);
								progressBar.setVisibility(View.VISIBLE);
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchgen = new GetGenericBooks();
								searchgen.execute();
							}
						};
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.order);
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface arg0) {
								dialog.setDialog(OrderStatus, listener) ;	
							}
						});
						dialog.show();
					}
				});
			    // Repeats the newline-triggered search for the new field; the field from the
			    // previous layout is no longer attached.
			    final EditText SearchEdit = (EditText) new_view.findViewById(R.id.Search);
				TextWatcher searchWatcher = new TextWatcher() {
					public void afterTextChanged(Editable s) {
						for (int i=s.length(); i > 0; i--)  {
							if(s.subSequence(i-1, i).toString().equals("\n"))
				              	s.replace(i-1, i, "");
				        }
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						for (int i=0; i < s.length(); i++) {
							if(s.charAt(i) == '\n') {

								String str = SearchEdit.getText().toString().replace("\n","");
								try {
									str = URLEncoder.encode(str, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								maxNumBook = SEARCHNUM;
								isStillSearchable = true;
								
								startBook = 0;
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchstr = str;
								searchgen = new GetGenericBooks();
								searchgen.execute();
								progressBar.setVisibility(View.VISIBLE);
								InputMethodManager imm = (InputMethodManager)main.getSystemService(
									      Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
							}
						}
					}
				};  
			    SearchEdit.addTextChangedListener(searchWatcher);

			    ImageView Magnify = (ImageView) new_view.findViewById(R.id.Magnify);
			    Magnify.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unlike the onCreate version, the text is encoded without stripping
						// newlines first; afterTextChanged already keeps them out of the field.
						String str = SearchEdit.getText().toString();
						try {
							str = URLEncoder.encode(str, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						searchstr = str;
						maxNumBook = SEARCHNUM;
						isStillSearchable = true;
						startBook = 0;
						
						if(searchgen != null) {
							searchgen.cancel(true);
							BookList.clear();
						}
						searchgen = new GetGenericBooks();
						searchgen.execute();
						progressBar.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager)main.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
					}
			    });
			    // The tab switch itself starts a search from the first page.
			    maxNumBook = SEARCHNUM;
				isStillSearchable = true;
				startBook = 0;
				
				if(searchgen != null) {
					searchgen.cancel(true);
					BookList.clear();
				}
			
				CurrentStatus = STATUS_SEARCH;
				// Looked up after addView, so it is the spinner of the layout just inserted.
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				searchgen = new GetGenericBooks();
				searchgen.execute();
			    
			}
		});
        
        // Booked tab. It needs a session; without one, the alert's only button leads to the login
        // page. With one, the layout is swapped and GetPrenotedBooks loads the whole list, with no
        // paging.
        Prenote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				LivrocApp.sendFlurry("Cerca/Prenotati");
				
				if(!LivrocApp.loggedIn) {
	        		AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
	
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface arg0, int arg1) {
					    	Intent intent = new Intent();
							intent.setClass(SearchAct.this, LoginAct.class);
							startActivity(intent);
					    }
					});
						
					alertbox.show(); 
	        		
	        	} else {
	        	
					Search.setTextColor(Color.BLACK);
					Prenote.setTextColor(0xffff6e00);
					Bought.setTextColor(Color.BLACK);
				    
					ViewLayout.removeAllViews();
		 
				    // A list layout that gets none of the filter, order or search wiring the
				    // search tab receives.
				    View new_view = inflater.inflate(R.layout.searchlistnobar, null);
				    ViewLayout.addView(new_view);
				    
				    progressBar = (ProgressBar) findViewById(R.id.progressBar);
					progressBar.setVisibility(View.VISIBLE);
				    
					maxNumBook = SEARCHNUM;
					isStillSearchable = true;
					startBook = 0;
					
				    // Set before execute, so the task's status check on completion accepts its own
				    // result. searchgen is not cancelled; if it finishes later, its own status
				    // check drops its result.
				    CurrentStatus = STATUS_PRENOTED;
					GetPrenotedBooks get = new GetPrenotedBooks();
					get.execute();
			    
	        	}
			}
		});
        
        // Bought tab. It has the same login gate as the booked tab and loads with GetBoughtBooks
        // under STATUS_BOUGHT.
        Bought.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				LivrocApp.sendFlurry("Cerca/Acquistati");
				if(!LivrocApp.loggedIn) {
	        		AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);

					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface arg0, int arg1) {
					    	Intent intent = new Intent();
							intent.setClass(SearchAct.this, LoginAct.class);
							startActivity(intent);
					    }
					});
						
					alertbox.show(); 
			    
	        	} else {
	        		Search.setTextColor(Color.BLACK);
					Prenote.setTextColor(Color.BLACK);
					Bought.setTextColor(0xffff6e00);
				    
					ViewLayout.removeAllViews();
		 
				    View new_view = inflater.inflate(R.layout.searchlistnobar, null);
				    ViewLayout.addView(new_view);
				    
				    progressBar = (ProgressBar) findViewById(R.id.progressBar);
					progressBar.setVisibility(View.VISIBLE);
				    
					maxNumBook = SEARCHNUM;
					isStillSearchable = true;
					startBook = 0;
				    CurrentStatus = STATUS_BOUGHT;
				    GetBoughtBooks get = new GetBoughtBooks();
					get.execute();
	        	} 
			}
		});
        
        // The messages button opens the message preview, but only with a session; otherwise it
        // shows the same login alert as the tabs.
        LinearLayout message = (LinearLayout)findViewById(R.id.button_msg);
        message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!LivrocApp.loggedIn) {
	        		AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
	
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface arg0, int arg1) {
					    	Intent intent = new Intent();
							intent.setClass(SearchAct.this, LoginAct.class);
							startActivity(intent);
					    }
					});
						
					alertbox.show(); 
	        		
	        	} else {
	        		Intent intent = new Intent();
					intent.setClass(SearchAct.this, PreviewMsgAct.class);
					startActivity(intent);	
	        	}
			}
		});
        
        
	    // First search of the screen, using order by distance, radius 100, all conditions,
	    // supports and categories, and no query.
	    progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		if(searchgen != null) {
			searchgen.cancel(true);
			BookList.clear();
		}
		searchgen = new GetGenericBooks();
		searchgen.execute();
	    
	}
	
	
	/**
	 * With forceUpdate true, tells the current list's adapter to redraw from its data; with false,
	 * it does nothing. Precondition for true: the list must hold a BookAdapter, which is the
	 * search tab's adapter, because the booked and bought tabs use BookBookedAdapter.
	 */
	public void OrderList(boolean forceUpdate) {
		
		if(forceUpdate) {
			ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
            BookAdapter bd = (BookAdapter) ListBook.getAdapter();
            bd.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Restarts the search task with the current filters and offset, emptying BookList. Unlike the
	 * UI handlers, it does not reset startBook or isStillSearchable.
	 */
	public void search() {
		if(searchgen != null) {
			searchgen.cancel(true);
			BookList.clear();
		}
		searchgen = new GetGenericBooks();
		searchgen.execute();
	}
    
    /**
     * Any menu entry toggles the sliding menu; the position and y are not used.
     */
    @Override
    public void onItemSelected(int position, float y) {
    	menu.toggle();
    }
    
    /**
     * The hardware menu key toggles the sliding menu and is consumed; every other key gets the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        boolean callSuper = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            	menu.toggle();
                break;

            default:
                callSuper = true;
                break;
        }

        if (callSuper) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Request code used when opening the book and message pages; onActivityResult reacts only to
     * results that carry it.
     */
    int SAWBOOK = 1000;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SAWBOOK && resultCode == RESULT_OK) {
		    boolean flagBooked = data.getBooleanExtra("booked", false);
		    boolean flagSearch = data.getBooleanExtra("search", false);
		    boolean flagPrenote = data.getBooleanExtra("prenote", false);
		    boolean flagBought = data.getBooleanExtra("bought", false);
		    // Either flag rebuilds the booked tab, exactly as its tab click does.
		    if(flagBooked || flagPrenote) {
		    	LayoutInflater inflater = getLayoutInflater();
		    	final RelativeLayout ViewLayout = (RelativeLayout)findViewById(R.id.ViewLayout);
		    	final TextView Search = (TextView)findViewById(R.id.Search);
		        final TextView Prenote = (TextView)findViewById(R.id.Prenote);
		        final TextView Bought = (TextView)findViewById(R.id.Bought);
		        
		    	Search.setTextColor(Color.BLACK);
				Prenote.setTextColor(0xffff6e00);
				Bought.setTextColor(Color.BLACK);
			    
				ViewLayout.removeAllViews();
	 
			    View new_view = inflater.inflate(R.layout.searchlistnobar, null);
			    ViewLayout.addView(new_view);
			    
			    progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);

			    maxNumBook = SEARCHNUM;
				isStillSearchable = true;
				startBook = 0;
				
			    CurrentStatus = STATUS_PRENOTED;
				GetPrenotedBooks get = new GetPrenotedBooks();
				get.execute();
		    }
		    // Rebuilds the search tab with the same wiring as the Search tab click, including a
		    // fresh search from offset 0 that keeps searchstr.
		    if(flagSearch) {
		    	final LayoutInflater inflater = getLayoutInflater();
		    	final RelativeLayout ViewLayout = (RelativeLayout)findViewById(R.id.ViewLayout);
		    	final TextView Search = (TextView)findViewById(R.id.Search);
		        final TextView Prenote = (TextView)findViewById(R.id.Prenote);
		        final TextView Bought = (TextView)findViewById(R.id.Bought);
		        
		        Search.setTextColor(0xffff6e00);
				Prenote.setTextColor(Color.BLACK);
				Bought.setTextColor(Color.BLACK); 
			    
				ViewLayout.removeAllViews();
	 
			    View new_view = inflater.inflate(R.layout.searchlist, null);
			    ViewLayout.addView(new_view);
			    ImageView Filter = (ImageView) new_view.findViewById(R.id.Filter);
			    ImageView Order = (ImageView) new_view.findViewById(R.id.Order);
			    Filter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final FilterDialog dialog = new FilterDialog(main);
						FilterDialog.FilterListener listener = new FilterDialog.FilterListener() {
							
							@Override
							public void savedFilter(int condition, boolean support, boolean notsupport, boolean free,
									boolean inst, int radius) {
								
								SearchCondition = condition;
								SearchRadius = radius;
								SearchSupportIncluded = support;
								SearchSupportNotIncluded = notsupport;
								FreeTime = free;
								Instruction = inst;
								
								maxNumBook = SEARCHNUM;
								isStillSearchable = true;
								startBook = 0;
								CurrentStatus = STATUS_SEARCH;
								
								progressBar = (ProgressBar) findViewById(R.id.progressBar);
								progressBar.setVisibility(View.VISIBLE);
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchgen = new GetGenericBooks();
								searchgen.execute();
							}
						};
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.filter);
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface arg0) {
								dialog.setDialog(SearchCondition, SearchSupportIncluded, SearchSupportNotIncluded, FreeTime, Instruction, SearchRadius, listener) ;	
							}
						});
						dialog.show();
					}
				});
			    
			    Order.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						final OrderDialog dialog = new OrderDialog(main);
						OrderDialog.OrderListener listener = new OrderDialog.OrderListener() {
							
							@Override
							public void savedOrder(int order) {
								
								isStillSearchable = true;
								startBook = 0;
								
								OrderStatus = order;
								BookList.clear();
								// Order is always by search
								CurrentStatus = STATUS_SEARCH; 
								progressBar = (ProgressBar) findViewById(R.id.progressBar);
								progressBar.setVisibility(View.VISIBLE);
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchgen = new GetGenericBooks();
								searchgen.execute();
							}
						};
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.order);
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							
							@Override
							public void onShow(DialogInterface arg0) {
								dialog.setDialog(OrderStatus, listener) ;	
							}
						});
						dialog.show();
					}
				});
			    final EditText SearchEdit = (EditText) new_view.findViewById(R.id.Search);
				TextWatcher searchWatcher = new TextWatcher() {
					public void afterTextChanged(Editable s) {
						for (int i=s.length(); i > 0; i--)  {
							if(s.subSequence(i-1, i).toString().equals("\n"))
				              	s.replace(i-1, i, "");
				        }
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						for (int i=0; i < s.length(); i++) {
							if(s.charAt(i) == '\n') {

								String str = SearchEdit.getText().toString().replace("\n","");
								try {
									str = URLEncoder.encode(str, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								searchstr = str;
								maxNumBook = SEARCHNUM;
								isStillSearchable = true;
								
								startBook = 0;
								if(searchgen != null) {
									searchgen.cancel(true);
									BookList.clear();
								}
								searchgen = new GetGenericBooks();
								searchgen.execute();
								progressBar.setVisibility(View.VISIBLE);
								InputMethodManager imm = (InputMethodManager)main.getSystemService(
									      Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
							}
						}
					}
				};  
			    SearchEdit.addTextChangedListener(searchWatcher);

			    ImageView Magnify = (ImageView) new_view.findViewById(R.id.Magnify);
			    Magnify.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String str = SearchEdit.getText().toString();
						try {
							str = URLEncoder.encode(str, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						searchstr = str;
						maxNumBook = SEARCHNUM;
						isStillSearchable = true;
						
						startBook = 0;
						if(searchgen != null) {
							searchgen.cancel(true);
							BookList.clear();
						}
						searchgen = new GetGenericBooks();
						searchgen.execute();
						progressBar.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager)main.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(SearchEdit.getWindowToken(), 0);
					}
			    });
			    
			    maxNumBook = SEARCHNUM;
				isStillSearchable = true;
				startBook = 0;
				
				if(searchgen != null) {
					searchgen.cancel(true);
					BookList.clear();
				}
			
				CurrentStatus = STATUS_SEARCH;
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				searchgen = new GetGenericBooks();
				searchgen.execute();
		    }
		    // Rebuilds the bought tab the same way its tab click does.
		    if(flagBought) {
		    	LayoutInflater inflater = getLayoutInflater();
		    	final RelativeLayout ViewLayout = (RelativeLayout)findViewById(R.id.ViewLayout);
		    	final TextView Search = (TextView)findViewById(R.id.Search);
		        final TextView Prenote = (TextView)findViewById(R.id.Prenote);
		        final TextView Bought = (TextView)findViewById(R.id.Bought);
		        
		    	Search.setTextColor(Color.BLACK);
				Prenote.setTextColor(Color.BLACK);
				Bought.setTextColor(0xffff6e00);
			    
				ViewLayout.removeAllViews();
	 
			    View new_view = inflater.inflate(R.layout.searchlistnobar, null);
			    ViewLayout.addView(new_view);
			    
			    progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
			    
				maxNumBook = SEARCHNUM;
				isStillSearchable = true;
				startBook = 0;
			    CurrentStatus = STATUS_BOUGHT;
			    GetBoughtBooks get = new GetBoughtBooks();
				get.execute();
		    }
		}
    }
    
    /**
     * Fetches the user's books with status=SOLD and shows them through BookBookedAdapter.
     * doInBackground returns the response body, "Error" for a malformed URL or an IO failure while
     * offline, or "null" when reading the body fails; onPostExecute branches on these markers.
     */
    public class GetBoughtBooks extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			URL url = null;
			String s;
			try {
				// The sessionToken parameter is added only when a non-empty session string is
				// held.
				url = new URL ("https://www.bookexchange.example/rest/service/myBooksAsBuyerMobile?sellerId=" + LivrocApp.My_Id + "&status=SOLD&clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
		        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            result = httpConn.getInputStream();
		       	
	        } catch (MalformedURLException e1) {
	        	e1.printStackTrace();
				return "Error";
			} catch (IOException e) { 
				e.printStackTrace();
        		if(!LivrocApp.isOnline()) {
        			return "Error";
        		}
			}
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch(Throwable e) {
				e.printStackTrace();
				s = "null";
			}
			
       		return s;
		}

		/**
		 * Runs on the UI thread. "null" shows a short error toast and "Error" the no-connection
		 * alert; any other text is parsed as the list, but only while the bought tab is still
		 * current.
		 */
		protected void onPostExecute(final String result) { 
			if(!result.equals("null")) {
				if(result.equals("Error")) {
					mhandler.post(new Runnable() {
						
						@Override
						public void run() { 
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
			    	       	alertbox.setTitle(R.string.Warning);
			    	       	alertbox.setMessage(R.string.NoConnection);

			    	       	// The only button does nothing but close the alert.
			    	       	alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			    	       	    public void onClick(DialogInterface arg0, int arg1) {
			    	       	    }
			    	       	});
			    	           
			    	       	alertbox.show();
						}
					});
				} else {
					// A tab switch during the request makes this result stale, so it is discarded.
					if(CurrentStatus != STATUS_BOUGHT) {
						return;
					}
					// Replaces BookList entirely, since these tabs are not paged.
					getBookList(result);
					
					if(main != null) {
						ListView ListBook = (ListView) main.findViewById(R.id.ListBook); 
						
						if(ListBook != null) {
							// BookBookedAdapter uses BookList itself rather than a copy.
							ListBook.setAdapter(new BookBookedAdapter(main, BookList));
						}
					}
				}
			} else {
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE); 
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
    
    /**
     * Same flow as GetBoughtBooks, but with status=BOOKED and guarded by STATUS_PRENOTED.
     */
    public class GetPrenotedBooks extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			URL url = null;
			String s;
			try {
				url = new URL ("https://www.bookexchange.example/rest/service/myBooksAsBuyerMobile?sellerId=" + LivrocApp.My_Id + "&status=BOOKED&clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
		        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            result = httpConn.getInputStream();
		       	
	        } catch (MalformedURLException e1) {
	        	e1.printStackTrace();
				return "Error";
			} catch (IOException e) { 
				e.printStackTrace();
        		if(!LivrocApp.isOnline()) {
        			return "Error";
        		}
			}
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch(Throwable e) {
				e.printStackTrace();
				s = "null";
			}
			
       		return s;
		}

		protected void onPostExecute(final String result) { 
			if(!result.equals("null")) {
				if(result.equals("Error")) {
					mhandler.post(new Runnable() {
						
						@Override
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
					
					// The result is dropped if the user left the booked tab while the request ran.
					if(CurrentStatus != STATUS_PRENOTED) {
						return;
					}
					getBookList(result);
					
					if(main != null) {
						ListView ListBook = (ListView) main.findViewById(R.id.ListBook); 
						
						if(ListBook != null) {
							ListBook.setAdapter(new BookBookedAdapter(main, BookList));
						}
					}
				}
			} else {
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE); 
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
    
	
	/**
	 * Loads the full record of currentBook and then opens BookPageAct for it with request code
	 * SAWBOOK. The page opens whatever the outcome: on "Error", "null" or a parse that stops
	 * early, it gets currentBook with whatever fields the list or the parse had already filled.
	 */
	public class GetGenericBookDetail extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			URL url = null;
			String s;
			try {
				// currentBook must be set before execute; the row click listeners do this.
				url = new URL ("https://www.bookexchange.example/rest/service/book/" + currentBook.id +"?clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
		        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            result = httpConn.getInputStream();
		       	
	        } catch (MalformedURLException e1) {
	        	e1.printStackTrace();
				return "Error";
			} catch (IOException e) { 
				e.printStackTrace();
        		if(!LivrocApp.isOnline()) {
        			return "Error";
        		}
			}
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch(Throwable e) {
				e.printStackTrace();
				s = "null";
			}
			
       		return s;
		}

		protected void onPostExecute(final String result) { 
			if(!result.equals("null")) {
				if(result.equals("Error")) {
					mhandler.post(new Runnable() {
						
						@Override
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
					try {
						JSONObject json = new JSONObject(result);
						
						// limit, seller, buyer, description and urlImages are read only when
						// present. info, status and sellerId are required, and a missing one ends
						// the parse through JSONException, leaving the later fields as they were.
						if(!json.isNull("limit")) {
							currentBook.Limit = json.getInt("limit");
						}
						if(!json.isNull("seller")) {
							JSONObject seller = json.getJSONObject("seller");
		 		        	currentBook.SellerName = seller.getString("name");
		 		        	currentBook.SellerUrlImage = seller.getString("urlImg");
						}
						// info is required even though only its description is used.
						JSONObject info = json.getJSONObject("info");
						
						if(!info.isNull("description"))
							currentBook.description = info.getString("description");
						
						if(!json.isNull("buyer")) {
							JSONObject buyer = json.getJSONObject("buyer");
		 		        	currentBook.BuyerName = buyer.getString("name");
		 		        	currentBook.BuyerUrlImage = buyer.getString("urlImg");
						}
						currentBook.Status = json.getString("status");
						currentBook.sellerId = json.getString("sellerId");
						if(!json.isNull("urlImages")) {
							JSONArray images = json.getJSONArray("urlImages");
							// ImageArray gets one URL per entry, and BitmapArray gets the same
							// number of slots left null; for example, 3 URLs give 3 empty slots.
							currentBook.ImageArray = new String[images.length()];
			 		        currentBook.BitmapArray = new byte[images.length()][];
			 		        
			 		        for(int j=0; j<images.length(); j++) {
			 		        	currentBook.ImageArray[j] = images.getString(j);
			 		        }
		 		        }
				    	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			Intent intent = new Intent();
  		    // The current tab code goes to the page together with the book's bundle.
  		    intent.putExtra("Status", CurrentStatus);
  		    intent.putExtra("book", currentBook.getBundle());
			intent.setClass(SearchAct.this, BookPageAct.class);
			startActivityForResult(intent, SAWBOOK);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
	
	/**
	 * Makes the same request as GetGenericBookDetail but opens PrivateMsgAct with iAmSeller false.
	 * Here seller is read unconditionally, so a record without it stops the parse before buyer,
	 * status and images are filled; description is not read.
	 */
	public class GetGenericBookDetailForMsg extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			URL url = null;
			String s;
			try {
				url = new URL ("https://www.bookexchange.example/rest/service/book/" + currentBook.id +"?clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
		        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            result = httpConn.getInputStream();
		       	
	        } catch (MalformedURLException e1) {
	        	e1.printStackTrace();
				return "Error";
			} catch (IOException e) { 
				e.printStackTrace();
        		if(!LivrocApp.isOnline()) {
        			return "Error";
        		}
			}
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch(Throwable e) {
				e.printStackTrace();
				s = "null";
			}
			
       		return s;
		}

		protected void onPostExecute(final String result) { 
			if(!result.equals("null")) {
				if(result.equals("Error")) {
					mhandler.post(new Runnable() {
						
						@Override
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
					try {
						JSONObject json = new JSONObject(result);
						
						if(!json.isNull("limit")) {
							currentBook.Limit = json.getInt("limit");
						}
						
						JSONObject seller = json.getJSONObject("seller");
	 		        	currentBook.SellerName = seller.getString("name");
	 		        	currentBook.SellerUrlImage = seller.getString("urlImg");
						
						if(!json.isNull("buyer")) {
							JSONObject buyer = json.getJSONObject("buyer");
		 		        	currentBook.BuyerName = buyer.getString("name");
		 		        	currentBook.BuyerUrlImage = buyer.getString("urlImg");
						}
						currentBook.Status = json.getString("status");
						currentBook.sellerId = json.getString("sellerId");
						if(!json.isNull("urlImages")) {
							JSONArray images = json.getJSONArray("urlImages");
							currentBook.ImageArray = new String[images.length()];
			 		        currentBook.BitmapArray = new byte[images.length()][];
			 		       
							for(int j=0; j<images.length(); j++) {
								currentBook.ImageArray[j] = images.getString(j);
							}
						}
			    	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			Intent intent = new Intent();
  		    intent.putExtra("iAmSeller", false);
  		    intent.putExtra("Status", CurrentStatus);
  		    intent.putExtra("book", currentBook.getBundle());
			intent.setClass(SearchAct.this, PrivateMsgAct.class);
			startActivityForResult(intent, SAWBOOK);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
	
	
	/**
	 * Paged search task. It builds the request from the filter fields, startBook and maxNumBook.
	 * On success it replaces BookList (offset 0) or extends it (any other offset), then gives the
	 * list a new adapter and scrolls back to where the previous page ended.
	 */
	public class GetGenericBooks extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			InputStream result = null;
			URL url = null;
			String s;
			try {
				// Without a known position, the literal text null is sent for lat and lon, and
				// getBookList then sets each distance to 0.
				if(LivrocApp.My_lat != null && LivrocApp.My_lon != null) {
					// Example: with condition 2, only SearchSupportNotIncluded, only FreeTime,
					// query "harry+potter" and offset 20, the parameters read
					// &limit=20&start=20&order=0&state=2&digitalMedia=1&category=1&query=harry+potter,
					// followed by the client fields.
					url = new URL ("https://www.bookexchange.example/rest/service/search?lat="+LivrocApp.My_lat+"&lon="+LivrocApp.My_lon+"&distance="+SearchRadius+
							"&limit="+maxNumBook+"&start="+startBook+"&order="+OrderStatus+
							(SearchCondition == -1 ? "" : "&state="+SearchCondition)+(SearchSupportIncluded && SearchSupportNotIncluded ? "" : (SearchSupportNotIncluded ? "&digitalMedia=1" : "&digitalMedia=0"))+
							(FreeTime && Instruction ? "" : (FreeTime ? "&category=1" : "&category=0"))+(searchstr.equals("") ? "" : "&query="+searchstr)+"&clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
				} else {
					url = new URL ("https://www.bookexchange.example/rest/service/search?lat=null&lon=null&distance="+SearchRadius+
							"&limit="+maxNumBook+"&start="+startBook+"&order="+OrderStatus+
							(SearchCondition == -1 ? "" : "&state="+SearchCondition)+(SearchSupportIncluded && SearchSupportNotIncluded ? "" : (SearchSupportNotIncluded ? "&digitalMedia=1" : "&digitalMedia=0"))+
							(FreeTime && Instruction ? "" : (FreeTime ? "&category=1" : "&category=0"))+(searchstr.equals("") ? "" : "&query="+searchstr)+"&clientType=android&clientVersion="+LivrocApp.version+(LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));
				}
		        
		        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	            result = httpConn.getInputStream();
		       	
	        } catch (MalformedURLException e1) {
	        	e1.printStackTrace();
				return "Error";
			} catch (IOException e) { 
				e.printStackTrace();
        		if(!LivrocApp.isOnline()) {
        			return "Error";
        		}
			}
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch(Throwable e) {
				e.printStackTrace();
				s = "null";
			}
			
       		return s;
		}
 
		protected void onPostExecute(final String result) { 
			// Undoes the step BookAdapter made: a failed request for offset 40 puts startBook back
			// to 20. A failed first page (offset 0) changes nothing here.
			if((result.equals("null") || result.equals("Error")) && startBook != 0) {
				// the next page failed: it is asked again when the last row shows next
				startBook -= SEARCHNUM;
				searching = false;
			}
			if(!result.equals("null")) {
				if(result.equals("Error")) {
					mhandler.post(new Runnable() {
						
						@Override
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
					// A tab switch while the request ran makes this page stale.
					if(CurrentStatus != STATUS_SEARCH) {
						return;
					}
					
					// Size before the new page is added. It is used after the adapter swap to
					// bring back the row that was last; 0 (fresh search) means no scrolling.
					int getpage = BookList.size();
					if(startBook == 0)
						getpage = 0;
					
					// Offset 0 replaces BookList; any other offset appends to it.
					if(startBook != 0)
						getBookList(result, false);
					else 
						getBookList(result);
					
					if(main != null) {
						ListView ListBook = (ListView) main.findViewById(R.id.ListBook); 
						
						if(ListBook != null) {
							OrderList(false);
							// The adapter gets a shallow copy of BookList, so clearing the vector
							// for a new search does not change the rows shown until this adapter
							// is replaced.
							BookAdapter bd = new BookAdapter(main, (Vector<Book>)BookList.clone());
							ListBook.setAdapter(bd);
							
							// Selecting getpage-1 shows the row that was last before the page
							// arrived; for example, with 20 books already listed, row 19.
							if(getpage != 0) {
								bd.notifyDataSetChanged();
				               ListBook.setSelection(getpage-1);
							}
						}
					}
					
					// Cleared only after a successful parse; from here BookAdapter may request the
					// next page.
					searching = false;
				}
			} else {
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.INVISIBLE); 
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread inside execute, before the request starts, so a redraw of the
			// last row in the meantime cannot start a second page.
			searching = true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
	}
	
	/**
	 * Parses a response into a BookList emptied first.
	 */
	public void getBookList(String result) {
		getBookList(result, true);
	}
	
	/**
	 * Parses a JSON array of offers into Book objects added to BookList; with refresh, every
	 * existing Book is cleared and the list emptied first. An empty array marks the search as
	 * exhausted. A JSONException stops at the faulty entry but keeps the books already added, and
	 * a no-result toast appears if BookList ends empty.
	 */
	public void getBookList(String result, boolean refresh) {
		
		try {
			if(refresh) {
				for(Book b:BookList) {
					b.clear();
				}
				BookList.clear();
			}
			
 	        JSONArray json = new JSONArray(result);
 	       
 	        if(json.length() == 0)
 	        	isStillSearchable = false;
 	        
 	        for(int i=0; i<json.length(); i++) {
 	        	JSONObject obj = json.getJSONObject(i);
 	        	Book b = new Book();

 	        	// Offers without geoPoint are not given a distance here.
 	        	if(!obj.isNull("geoPoint")) {
		        	if(LivrocApp.My_lat != null && LivrocApp.My_lon != null) {
			        	JSONObject geoPoint = obj.getJSONObject("geoPoint");
			 	        double lat = geoPoint.getDouble("latitude");
			 	        double lon = geoPoint.getDouble("longitude");
			 	       
			 	        Location loc1 = new Location("");
	                    loc1.setLatitude(lat);
	                    loc1.setLongitude(lon);
		
	                    Location loc2 = new Location("");
	                    loc2.setLatitude(LivrocApp.My_latD); 
	                    loc2.setLongitude(LivrocApp.My_lonD); 
			 		    
			 		    // Location.distanceTo gives metres, so dividing by 1000 yields kilometres;
			 		    // for example, 2500 m becomes 2.5.
			 		    b.distance = loc1.distanceTo(loc2) / 1000; 
		        	} else {
		        		// no own position available
		        		b.distance = 0;
		        	}
 	        	}
	 	        	
	 	        	if(!obj.isNull("seller")) {
		 	        	JSONObject seller = obj.getJSONObject("seller");
		 	        	
		 	        	b.SellerName = seller.getString("name");
		 	        	b.SellerUrlImage = seller.getString("urlImg"); 
		 	        }
	 	        	
	 	        	if(!obj.isNull("buyer")) {
		 	        	JSONObject buyer = obj.getJSONObject("buyer");
		 	        	
		 	        	b.BuyerName = buyer.getString("name");
		 	        	b.BuyerUrlImage = buyer.getString("urlImg");
		 	        }
		 		    
		 		    // info, with its author, listPrice, title, isbn, mediumImage, releaseDate and
		 		    // publisher, is required. So are id, price, status and the message and rating
		 		    // counts below; any missing one ends the parse.
		 		    JSONObject info = obj.getJSONObject("info");
		 		    
		 		    JSONArray author = info.getJSONArray("author");
		 		    JSONObject pricelist = info.getJSONObject("listPrice");
		 		    b.PriceStr = pricelist.getString("FormattedPrice");
		 		   
		 		    b.Author = new String[author.length()];
		 		   
		 		    for(int j=0; j<author.length(); j++) {
		 		    	b.Author[j] = author.getString(j);
		 		    }
		 		    b.Title = info.getString("title");
		 		    b.ISBN = info.getString("isbn");
		 		    
		 		    // Optional fields keep the Book's defaults when absent. acceptCredits decides
		 		    // whether the credits appear on the price line.
		 		    if(!obj.isNull("acceptCredits"))
		 		    	b.acceptCredits = obj.getBoolean("acceptCredits");
		 		    if(!obj.isNull("credits"))
		 		    	b.credits = obj.getInt("credits");
		 		    b.id = obj.getString("id");
		 		   
		 		    if(!obj.isNull("category"))
		 		    	b.category = obj.getInt("category");
		 		   
		 		    if(!obj.isNull("digitalMedia"))
		 		    	b.digitalMedia = obj.getInt("digitalMedia");
		 		    
		 		    b.Price = obj.getDouble("price");
		 		    
		 		    if(!obj.isNull("state"))
		 		    	b.State = obj.getInt("state");
		 		   
		 		   if(!obj.isNull("limit"))
		 		    	b.Limit = obj.getInt("limit");
		 		    b.Status = obj.getString("status");
		 		   
		 		    if(!obj.isNull("buyerId"))
		 		    	b.buyerId = obj.getString("buyerId");
		 		    
		 		    JSONObject smallImage = info.getJSONObject("mediumImage");
		 		   
		 		    b.image = smallImage.getString("URL");
		 		    // The year is any part of length 4 after splitting on '-': "2010-05-01" gives
		 		    // "2010" and "1998" gives "1998". Text without such a part leaves releaseYear
		 		    // unset.
		 		    String res = info.getString("releaseDate");

		 		    if(!res.equals("")) { 
		 		    	String [] arr = res.split("-");
		 		    	for(int j=0; j<arr.length; j++) {
		 					if(arr[j].length() == 4)
		 						b.releaseYear = arr[j];
		 				}
		 		    }
		 		    b.publisher = info.getString("publisher");
	 	        
 	        	if(!obj.isNull("sellerId"))
 	        		b.sellerId = obj.getString("sellerId");
 	        	
 	        	if(!obj.isNull("address"))
 	        		b.address = obj.getString("address");
 	        	
 	        	if(!obj.isNull("code"))
 	        		b.code = obj.getString("code");
 	        	
 	        	if(!obj.isNull("distance")) {
 	        		// Amazon offers are placed at the end of the list
 	        		if(obj.getString("distance").contains("mazon")) { 
 	 	        		// The large distance and the isAmazon flag make the row show a fixed label
 	 	        		// and open detailPageURL through an ACTION_VIEW intent instead of the book
 	 	        		// page.
 	 	        		b.distance = 999999.0f;
 	 		        	b.isAmazon = true;
 	 		        	b.detailUrl = info.getString("detailPageURL");
 	 	        	}
 	        	}
 	        	
 	        	b.totalMessages = obj.getInt("totalMessages");
 	        	b.sellerRate = obj.getDouble("sellerRating");
 	        	b.buyerRating = obj.getDouble("buyerRating");
 	        	b.sellerTotalRatings = obj.getInt("sellerTotalRatings");
 	        	b.buyerTotalRatings = obj.getInt("buyerTotalRatings");
 	        	
 	        	BookList.add(b);
 	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Checked on the whole list, so an empty next page after earlier results shows no toast.
        if(BookList.isEmpty()) { 
			Toast t = Toast.makeText(main, R.string.NoResult, Toast.LENGTH_SHORT);
	  		t.show(); 
		}

	}
	
	/**
	 * Renders the search tab's rows from its own copy of the books, reusing recycled row views
	 * through the ViewHolder stored as their tag, and starts loading the next page when the last
	 * row is drawn.
	 */
	private class BookAdapter extends BaseAdapter {

		private Vector<Book> book;
		Context context;
		ViewHolder holder = null;
		public BookAdapter(Context context, Vector<Book> c) {
			super();
			this.context = context;
			this.book = c;
		}
		
		@Override
		public int getCount() {
			return book.size();
		}

		@Override
		public Object getItem(int arg0) {
			return book.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override 
		public View getView(final int position, View v, ViewGroup parent) { 
			// The holder field is reset on every call, so a stale value from another row is never
			// reused.
			holder = null; 
			
			// last row reached: load the next page
			if(isStillSearchable && position == book.size()-1 && searching==false) {
				// Moves the offset by one page, for example from 0 to 20, and starts a task that
				// will append. searching, set in that task's onPreExecute, blocks a repeat while
				// it runs.
				progressBar.setVisibility(View.VISIBLE);
				startBook += SEARCHNUM;
				searchgen = new GetGenericBooks();
				searchgen.execute();
			}
			// A recycled row carries its holder as tag; a fresh row is inflated and its views are
			// looked up once.
			if(v != null) {   
				holder = (ViewHolder)v.getTag();
			}
			
	        if(holder == null) { 

	        	LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	v = vi.inflate(R.layout.bookrow, null); 
	        	holder = new ViewHolder();

	        	holder.Title = (TextView) v.findViewById(R.id.title);
	        	
	        	holder.Author = (TextView) v.findViewById(R.id.authors);
	        	holder.Publisher = (TextView) v.findViewById(R.id.publisher);
	        	holder.Isbn = (TextView) v.findViewById(R.id.isbn);
	        	
	        	holder.Price = (TextView) v.findViewById(R.id.price);
	        	holder.Code = (TextView) v.findViewById(R.id.code);
	        	holder.CodeLayout = (LinearLayout) v.findViewById(R.id.codelayout);
	        	
	        	holder.PriceRight = (TextView) v.findViewById(R.id.priceright);
	        	holder.Distance = (TextView) v.findViewById(R.id.distance);
		       
	        	holder.Image = (ImageView) v.findViewById(R.id.row_icon);
	        	
	        	holder.rating = (RatingBar) v.findViewById(R.id.ratingBar1);
	        	holder.ratingNum = (TextView) v.findViewById(R.id.ratof);
	        	holder.SellerImage = (ImageView) v.findViewById(R.id.sellerProfileImg);
	        	holder.SellerPhotoLayout = (RelativeLayout) v.findViewById(R.id.sellerProfileImgLayout);
	        	holder.SellerName = (TextView) v.findViewById(R.id.SellerName);
	        	
	        }
	        final Book b = book.get(position);
	            Resources res = SearchAct.this.getResources();
	        	holder.Title.setText(b.Title); 
	        	String auth = "";
				// Authors are joined with ", ": ["A", "B"] gives "A, B", and an empty array gives
				// an empty text.
				for(int i=0; i<b.Author.length;i++) {
					auth += b.Author[i];
					if(i!= b.Author.length-1)
						auth += ", ";
				}
	        	holder.Author.setText(auth);
	        	
	        	// When a year was found, the line reads year, " - ", then publisher.
	        	if(b.releaseYear != null && !b.releaseYear.equals("")) {
	        		holder.Publisher.setText(b.releaseYear + " - " + b.publisher);
	        	} else {
	        		holder.Publisher.setText(b.publisher);
	        	}
	        	
	        	String isbn = res.getString(R.string.ISBN);
	        	String p = res.getString(R.string.OriginalPrice);
	        	holder.Price.setText(p + " " + b.PriceStr);
	        	
	        	p = res.getString(R.string.MoneyValue);
	        	
	        	// A non-empty code shows a tappable box whose alert explains the code; otherwise
	        	// the box is hidden, so a recycled row does not keep an earlier book's code.
	        	if(b.code != null && !b.code.equalsIgnoreCase("")) {
	        		holder.CodeLayout.setVisibility(View.VISIBLE);
	        		holder.Code.setText(b.code);
	        		
	        		holder.CodeLayout.setOnClickListener(new View.OnClickListener() {
	        			@Override
						public void onClick(View v) {
	        				AlertDialog.Builder alert = new AlertDialog.Builder(main);
		        			alert.setTitle("Codice per riscatto");
		        			alert.setMessage(main.getResources().getString(R.string.sold_act_code_message));
		        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	dialog.dismiss();
							    }
							});
		        			alert.show();
						}
					});
	        	} else {
	        		holder.CodeLayout.setVisibility(View.GONE);
	        	}
	        	
	        	// With credits, the price line adds the count, singular for exactly 1. For
	        	// example, price 12.5 and 3 credits give MoneyValue, " 12.50 | 3 crediti".
	        	if(b.acceptCredits) {
	        		if(b.credits == 1)
	        			holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " credito");
	        		else
	        			holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " crediti");
	        	} else {
	        		holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price));
	        	}
	        	
	        	String dist = res.getString(R.string.Distance);
	        	// Rows with isAmazon set show a fixed label instead of a distance, hide the rating
	        	// and open their detail URL outside this screen.
	        	if(b.isAmazon) {
	        		holder.Distance.setText(R.string.onAmazon);
	        		holder.rating.setVisibility(View.INVISIBLE);
	        		holder.ratingNum.setVisibility(View.INVISIBLE);
	        		v.setOnClickListener(new View.OnClickListener() {
		        		
						@Override
						public void onClick(View arg0) {
							Intent i = new Intent(Intent.ACTION_VIEW, 
								    Uri.parse(b.detailUrl));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    startActivity(i);
						}
		        	});
	        	} else {
					holder.rating.setVisibility(View.VISIBLE);
		        	holder.ratingNum.setVisibility(View.VISIBLE);
		        	
		        	String km = res.getString(R.string.DistanceValue);
		        	// The distance in km is formatted with two decimals in the default locale; for
		        	// example, 2.5 becomes "2.50".
		        	holder.Distance.setText(String.format("%.2f", b.distance) + " " + km);
	        	}
	        	
	        	// Cleared first, so a recycled row does not keep the previous book's cover while
	        	// its own loads.
	        	holder.Image.setImageDrawable(null);
	        	// The tag and the number passed to downloadImage match, with offset 1000 for the
	        	// cover and 1100 for the seller photo; row 3 gives 1003 and 1103.
	        	holder.Image.setTag(position + 1000);
	        	holder.SellerImage.setTag(position + 1100);
	        	b.downloadImage(holder.Image, position + 1000);
	        	// The seller photo loads only when the response held a seller.
	        	if(b.SellerName != null) {
	        		b.downloadImage(holder.SellerImage, 0, b.SellerUrlImage, position + 1100);
	        	}
	        	
	        	holder.rating.setRating((float) b.sellerRate);
	        	
	        	if(b.SellerName == null) {
	        		holder.SellerName.setVisibility(View.GONE);
	        		holder.SellerPhotoLayout.setVisibility(View.GONE);
	        	} else {
	        		holder.SellerName.setVisibility(View.VISIBLE);
	        		holder.SellerPhotoLayout.setVisibility(View.VISIBLE);
	        		holder.SellerName.setText(b.SellerName);
	        	}
	        	
	        	// The rating count follows the R.string.On text; for example, 12 ratings show as
	        	// that text and "12".
	        	p = res.getString(R.string.On);
	        	holder.ratingNum.setText(p + " " + b.sellerTotalRatings);

	        	
	        	// Every row gets a click listener in one of the two branches, which replaces any
	        	// listener left on a recycled view.
	        	if(!b.isAmazon) {
		        	v.setOnClickListener(new View.OnClickListener() {
		        		
						@Override
						public void onClick(View arg0) {
                            currentBook = b;
                            GetGenericBookDetail gen = new GetGenericBookDetail();
                            gen.execute();
						}
		        	});
	        	}

	        v.setTag(holder);
	        return v;
		}
	}
	
	/**
	 * Renders the booked and bought tabs from BookList itself. Each row is inflated anew and shows
	 * address, condition, support and message count, with separate taps for the book page and the
	 * messages page.
	 */
	private class BookBookedAdapter extends BaseAdapter {

		private Vector<Book> book;
		Context context;
		
		public BookBookedAdapter(Context context, Vector<Book> c) {
			super();
			this.context = context;
			this.book = c;
		}
		
		@Override
		public int getCount() {
			return book.size();
		}

		@Override
		public Object getItem(int arg0) {
			return book.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
 
		@Override 
		public View getView(final int position, View v, ViewGroup parent) { 
			ViewHolder holder = null;
			
			// rows are always inflated anew
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(R.layout.minibookrowmessage, null); 
        	holder = new ViewHolder();
        	holder.Title = (TextView) v.findViewById(R.id.title);
        	
        	holder.Author = (TextView) v.findViewById(R.id.authors);
        	holder.Publisher = (TextView) v.findViewById(R.id.publisher);
        	holder.Isbn = (TextView) v.findViewById(R.id.isbn);
        	
        	holder.Price = (TextView) v.findViewById(R.id.price);
        	holder.Code = (TextView) v.findViewById(R.id.code);
        	holder.CodeLayout = (LinearLayout) v.findViewById(R.id.codelayout);
        	
        	holder.PriceRight = (TextView) v.findViewById(R.id.priceorange);
        	holder.Distance = (TextView) v.findViewById(R.id.distance);
	       
        	holder.Image = (ImageView) v.findViewById(R.id.bookimage);
        	holder.Condition = (TextView) v.findViewById(R.id.condition);
        	holder.Support = (TextView) v.findViewById(R.id.support);
        	holder.MessageText = (TextView) v.findViewById(R.id.messagenumtext);
        	holder.MessageSub = (ImageView) v.findViewById(R.id.MessageSub);

	        final Book b = book.get(position);
	        
	            Resources res = SearchAct.this.getResources();
	        	holder.Title.setText(b.Title); 
	        	
	        	String auth = "";
				for(int i=0; i<b.Author.length;i++) {
					auth += b.Author[i];
					if(i!= b.Author.length-1)
						auth += ", ";
				}
	        	holder.Author.setText(auth);
	        	
	        	if(b.releaseYear != null && !b.releaseYear.equals("")) {
	        		holder.Publisher.setText(b.releaseYear + " - " + b.publisher);
	        	} else {
	        		holder.Publisher.setText(b.publisher);
	        	}
	        	
	        	String isbn = res.getString(R.string.ISBN);
	        	String p = res.getString(R.string.OriginalPrice);
	        	holder.Price.setText(p + " " + b.PriceStr);
	        	
	        	p = res.getString(R.string.MoneyValue);
	        	
	        	if(b.code != null && !b.code.equalsIgnoreCase("")) {
	        		holder.CodeLayout.setVisibility(View.VISIBLE);
	        		holder.Code.setText(b.code);
	        		
	        		holder.CodeLayout.setOnClickListener(new View.OnClickListener() {
	        			@Override
						public void onClick(View v) {
	        				AlertDialog.Builder alert = new AlertDialog.Builder(main);
		        			alert.setTitle("Codice per riscatto");
		        			alert.setMessage(main.getResources().getString(R.string.sold_act_code_message));
		        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	dialog.dismiss();
							    }
							});
		        			alert.show();
						}
					});
	        	}
	        	
	        	if(b.acceptCredits) {
	        		if(b.credits == 1)
	        			holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " credito");
	        		else
	        			holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " crediti");
	        	} else {
	        		holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price));
	        	}
	        	
	        	// The seller's address is shown in the view the search rows use for distance.
	        	holder.Distance.setText(b.address);
	        	
	        	String ReleaseDate = res.getString(R.string.ReleaseDate);
            
	            b.downloadImage(holder.Image);
	            
	            String hr = res.getString(R.string.Hour);
	        	// State is used as an index into LivrocApp.Conditions, so it must lie within that
	        	// array's bounds.
	        	holder.Condition.setText(LivrocApp.Conditions[b.State]);
	        	// digitalMedia 0 shows Yes; any other value shows No.
	        	holder.Support.setText(b.digitalMedia == 0 ? R.string.Yes : R.string.No);
	        	
	        	// The message icon loads the book's detail and opens the messages page, while a
	        	// tap elsewhere on the row opens the book page.
	        	holder.MessageSub.setOnClickListener(new View.OnClickListener() {
	        		
					@Override
					public void onClick(View v) {
						currentBook = b;
						GetGenericBookDetailForMsg g = new GetGenericBookDetailForMsg();
						g.execute();
					}
				});
	        	
	        	// Guarded because the row layout may not contain a message count view.
	        	if(holder.MessageText != null) {
	        		holder.MessageText.setText("" + b.totalMessages);
	        	}
	        	
	        	v.setOnClickListener(new View.OnClickListener() {
	        		
					@Override
					public void onClick(View arg0) {
						currentBook = b;
						GetGenericBookDetail gen = new GetGenericBookDetail();
						gen.execute();
					}
	        	});
	            
	        return v;
		}

	}

	/**
	 * Row view references shared by both adapters; each adapter fills only the fields its own row
	 * layout has.
	 */
	private class ViewHolder {
       public TextView Title;
       public TextView Author;
       public TextView Publisher;
       public TextView Price;
       public TextView PriceRight;
       public TextView Distance;
       public TextView Condition;
       public TextView Support;
       public TextView Isbn;
       public ImageView Image;
       public TextView Code;
       public LinearLayout CodeLayout;
       public RatingBar rating;
       public TextView ratingNum;
       public ImageView SellerImage;
       public RelativeLayout SellerPhotoLayout;
       public TextView SellerName;
       public TextView MessageText;
       public ImageView MessageSub;
       public ImageView Messagenum;
	}
}
