/*
 * Shows one book listing in detail: fills the page from a Book taken from the launch intent or
 * saved state, lays out the cover and extra photos as thumbnails, and picks the main action button
 * from the listing status and whether the current user is its seller or buyer. Tapping a thumbnail
 * opens a full-screen ViewPager over the page once all extra photos have finished loading, and
 * back hides it again. Feedback loading, contacting, buying with credits, reselling and marking as
 * sold each run as an AsyncTask that builds a GET URL from the book id and session, returns the
 * reply body or the marker strings "Error" or "null", and reacts on the UI thread. Click handlers
 * show the shared dialog field and the tasks dismiss it, while the buy task also writes
 * status_code. The top bar tabs return to the caller with a boolean extra instead of opening new
 * screens.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book detail screen with a sliding side menu; also receives item selections from
 * MenuListFragment.
 */
public class BookPageAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

	/**
	 * Self reference used as the Context in anonymous listeners and tasks, where this would mean
	 * the inner object.
	 */
	BookPageAct main;
	SlidingMenu menu;
	ViewPager pager;
	ProgressBar progressBar;
	Book currentBook;
	/**
	 * Progress dialog shown by the contact, resell and sold confirmations and dismissed in the
	 * matching task's onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Used by the tasks to queue the no-connection alert on the main thread's message queue.
	 */
	Handler mhandler = new Handler();
	/**
	 * HTTP status of the last credit purchase, written by BuyWithCredit in the background and read
	 * in its onPostExecute to spot a 204 reply.
	 */
	private int status_code;
	/**
	 * Copy of currentBook.acceptCredits read by the contact button to choose between the credit
	 * dialog and the plain contact dialog.
	 */
	private boolean acceptCredits = false;
	/**
	 * Separate from dialog: only BuyWithCredit shows and dismisses this one, so the two progress
	 * flows never replace each other's reference.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The hardware menu key opens or closes the sliding menu; every other key keeps the default
	 * behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	menu.toggle();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	/**
	 * Back first closes the full-screen photo pager if it is showing; only a second back, with the
	 * pager hidden, leaves the screen.
	 */
	public void onBackPressed() {
		pager = (ViewPager)findViewById(R.id.pager);
		if (pager.getVisibility() == View.VISIBLE) {
			pager.setVisibility(View.INVISIBLE);
    	} else {
    		super.onBackPressed();
    	}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The Book must be set before the views are filled below, since almost every step reads
		// currentBook.
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.bookpage);
		
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// Only a drag from the screen margin opens the menu, so swipes over the page content are
		// left alone.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// The behind offset is the screen width minus the title width and the menu offset, so the
		// visible menu is as wide as those two sizes; for example a 720 px screen with sizes 400
		// and 60 gives an offset of 260. When they would not fit, the fixed offset resource is
		// used instead.
		Display display = getWindowManager().getDefaultDisplay(); 
		int mWidth = display.getWidth();
		int w = (int)main.getResources().getDimension(R.dimen.titles_size);
		int mw = (int)main.getResources().getDimension(R.dimen.slidingmenu_offset);
		if(w + mw < mWidth){
			menu.setBehindOffset(mWidth - w - mw);
		}else{
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		menu.setFadeDegree(0.35f);
        // Attaches the menu so that it slides the activity content, not the whole window including
        // the title.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);
        
        ////////////// SET TOP BAR
   	    final View creditMsg = findViewById(R.id.credit_msg);
   	    // The credits message in the top bar always opens the credits screen, whether or not the
   	    // user is logged in.
   	    creditMsg.setOnClickListener(new View.OnClickListener()
   	    {
   	    public void onClick(View v) {
   	    	Intent intent = new Intent();
   	    	intent.setClass(main, CreditAct.class);
   	    	startActivity(intent);
   	        }
   	    });
   	    // The credit balance is filled in only for a logged-in user; otherwise the layout's own
   	    // text stays.
   	    if(LivrocApp.loggedIn == true)
   	    {
   	    	TextView userCredit = (TextView)findViewById(R.id.tv_user_credits);
   	    	userCredit.setText(String.valueOf(LivrocApp.My_Credit));
   	    }
        
		// Saved state is read after the intent extra, so after a recreation the saved copy of the
		// book wins over the one the screen was launched with.
		Bundle b = getIntent().getBundleExtra("book");
		if (b != null)
			currentBook = Book.createFromBundle(b);
		
		if (savedInstanceState != null)
			currentBook = Book.createFromBundle(savedInstanceState.getBundle("book"));
		
		// TEXTVIEWS
    	final TextView MainIcon = (TextView)findViewById(R.id.MainIcon);
    	// Goes back to the home activity, clearing everything above it, and reuses the running
    	// instance instead of stacking a new one.
    	MainIcon.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) {
		    	Intent intent = new Intent(main,LivrocAct.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        main.startActivity(intent);
			}
    	});
    	final TextView Search = (TextView)findViewById(R.id.Search);
    	final TextView Prenote = (TextView)findViewById(R.id.Prenote);
    	final TextView Bought = (TextView)findViewById(R.id.Bought);
    	
    	// fromsell relabels the tabs for the seller's own listings and hides the distance row
    	// further down.
    	boolean fromsell = getIntent().getBooleanExtra("fromsell", false);
    	// Status picks which tab is highlighted in orange: 1 marks Prenote, 2 marks Bought, and
    	// any other value leaves the layout colours unchanged.
    	int pos = getIntent().getIntExtra("Status",0);
    	
    	if (pos == 1) {
    		Search.setTextColor(Color.BLACK);
        	Prenote.setTextColor(Color.rgb(255, 110, 0));
        	Bought.setTextColor(Color.BLACK);
		} else if (pos == 2) {
			Search.setTextColor(Color.BLACK);
        	Prenote.setTextColor(Color.BLACK);
        	Bought.setTextColor(Color.rgb(255, 110, 0));
		}
    	
    	if (fromsell) {
    		Search.setText(R.string.Selling);
        	Bought.setText(R.string.Solds);
		}
    	
    	// The three tabs do not open screens: each puts a flag on the launching intent, returns it
    	// as RESULT_OK and closes this page, so the caller switches its own list. The intent's
    	// original extras travel back with the flag.
    	Search.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) {
		    	Intent intent = main.getIntent();
		    	intent.putExtra("search", true);
		    	main.setResult(RESULT_OK, intent);
		    	finish();
			}
    	});
    	// Prenote and Bought need a login; without one a warning is shown whose OK button opens
    	// the login screen, and this page stays open.
    	Prenote.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) {
				if (LivrocApp.loggedIn) {
					Intent intent = main.getIntent();
				    intent.putExtra("prenote", true);
				    main.setResult(RESULT_OK, intent);
				    finish();
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, int which) {
							Intent intent = new Intent();
							intent.setClass(BookPageAct.this, LoginAct.class);
							startActivity(intent);
				        }
					});
					alertbox.show();
				}
			}
    	});
    	Bought.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) {
		    	if (LivrocApp.loggedIn) {
					Intent intent = main.getIntent();
				    intent.putExtra("bought", true);
				    main.setResult(RESULT_OK, intent);
				    finish();
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, int which) {
							Intent intent = new Intent();
							intent.setClass(BookPageAct.this, LoginAct.class);
							startActivity(intent);
				        }
					});
					alertbox.show();
				}
			}
    	});
		
		
		TextView Title = (TextView)findViewById(R.id.title);
		TextView Author = (TextView)findViewById(R.id.authors);
		TextView Publisher = (TextView)findViewById(R.id.publisher);
		TextView Isbn = (TextView)findViewById(R.id.isbn);
		TextView Price = (TextView)findViewById(R.id.price);
		TextView Originalprice = (TextView)findViewById(R.id.originalprice);
		TextView Distance = (TextView)findViewById(R.id.distance);
		LinearLayout DistanceLayout = (LinearLayout)findViewById(R.id.distancelayout);
		
		TextView ratingNum = (TextView)findViewById(R.id.ratof);
		
		if (fromsell) {
			DistanceLayout.setVisibility(LinearLayout.GONE);
		}
		
	    // The seller's average rating fills the stars, and the number of ratings follows the
	    // localized "on" label.
	    RatingBar ratingBar1 = (RatingBar)findViewById(R.id.ratingBar1);
	    ratingBar1.setRating((float)currentBook.sellerRate);
	    String p = getResources().getString(R.string.On);
	    ratingNum.setText(p + " " +currentBook.sellerTotalRatings);
		
		String released = getResources().getString(R.string.ReleaseDate);
		
		Title.setText(currentBook.Title);
		
		// Joins the authors with commas and no trailing separator: ["A", "B", "C"] gives "A, B,
		// C", and an empty array gives an empty line.
		String auth = "";
		for (int i = 0 ; i < currentBook.Author.length; i++) {
			auth += currentBook.Author[i];
			if (i != currentBook.Author.length - 1) {
				auth += ", ";
			}
		}
		
		// Back button pressed
		LinearLayout back = (LinearLayout)findViewById(R.id.Back);
		back.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {    
		    	finish();
		    }
		});
		
		ImageView sellerImage = (ImageView)findViewById(R.id.sellerProfileImg); 
		// The seller's profile picture is loaded from its own URL, separately from the book
		// photos.
		currentBook.downloadImage(sellerImage,0,currentBook.SellerUrlImage);
		TextView sellerName = (TextView)findViewById(R.id.userName);
		sellerName.setText(currentBook.SellerName);
		
		Author.setText(auth);
		// The release year is prefixed only when it is present and not empty; otherwise the line
		// shows the publisher alone.
		if (currentBook.releaseYear != null && !currentBook.releaseYear.equals("")) {
			Publisher.setText(currentBook.releaseYear + " - " + currentBook.publisher);
		} else {
			Publisher.setText(currentBook.publisher);
		}
		String p1 = getResources().getString(R.string.ISBN);
		Isbn.setText(p1 + " " +currentBook.ISBN);
		p1 = getResources().getString(R.string.OriginalPrice);
		Originalprice.setText(p1 + " " + currentBook.PriceStr);
		
		p1 = getResources().getString(R.string.MoneyValue);
		// When credits are accepted the price line shows both the money price and the credit cost.
		acceptCredits = currentBook.acceptCredits;
		if (currentBook.acceptCredits == true)
		{
			// The credit count is rounded to choose the word: 1.4 rounds to 1 and takes the
			// singular form, while 2.6 rounds to 3 and takes the plural.
			if(Math.round(currentBook.credits) == 1){
				Price.setText(p1 + " " + String.format("%.2f", currentBook.Price) + " | " +
						Math.round(currentBook.credits) + " credito");
			}
			else{
				Price.setText(p1 + " " + String.format("%.2f", currentBook.Price) + " | " +
						Math.round(currentBook.credits) + " crediti");
			}	
		}
		else
		{
			Price.setText(p1 + " " + String.format("%.2f", currentBook.Price));
		}
		
		// The code row stays hidden unless the book carries a non-empty code.
		if (currentBook.code != null && !(currentBook.code.equalsIgnoreCase("")))
		{
			findViewById(R.id.codelayout).setVisibility(LinearLayout.VISIBLE);
			TextView code = (TextView)findViewById(R.id.code);
			code.setText(currentBook.code);		
		}
		Distance.setText(currentBook.address);
		String h = getResources().getString(R.string.Hour);
		
		LinearLayout imagescroller = (LinearLayout)findViewById(R.id.imagescroller);
		
		//RELEVANT IMAGE //////////////////////////////
		imagescroller.removeAllViews();
		
		// The cover is the first thumbnail added, before Complete appends the extra photos, so the
		// scroller order matches the pager order with the cover at position 0.
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		ImageView im = setProductImageInView(layoutInflater,imagescroller);
		
		// A cover bitmap already held by the Book is shown at once; otherwise it is downloaded
		// into the view.
		if (currentBook.bitmap != null) {
			im.setImageBitmap(Book.createImage(currentBook.bitmap));
		} else {
			currentBook.downloadImage(im);
		}
		
		// The tag is the pager position the thumbnail opens; the cover is 0 and the extra photos
		// use 1 onward.
		im.setTag(0);
		im.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	int index = (Integer)v.getTag();
		    	// Taps are ignored until imageLoadcompleted is true, because the pager reads the
		    	// extra photos' bitmaps as soon as it builds its pages.
		    	if (imageLoadcompleted){
		    		setAdapter(index);
		    	}
		    }
		});
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		// Complete runs synchronously here, so the progress bar shown just above is hidden again
		// once the thumbnails are queued, while their downloads go on.
		Complete();
		
		
		//////////////////////// SET BUTTON TEXT
		LinearLayout contact = (LinearLayout)findViewById(R.id.contact);
		TextView contactText = (TextView)findViewById(R.id.contactText);
		RatingBar bar = (RatingBar)findViewById(R.id.ratingBar2);
		LinearLayout layout = (LinearLayout)findViewById(R.id.myfeedbacklayout);
		TextView view = (TextView)findViewById(R.id.FeedbackGotId);
		// The main button depends on status and role, checked in order: a booked or half-sold book
		// opens the chat as seller or as buyer, TO_REVIEW lets its buyer send feedback,
		// SELLER_NOTIFIED gives its seller the resell and sold choices, NEW offers contact or
		// purchase, and any other case hides the button.
		if( (currentBook.Status.equals("BOOKED") || currentBook.Status.equals("HALF_SOLD")) && currentBook.sellerId.equals(LivrocApp.My_Id))
		{
			contactText.setText(R.string.Chat);
			contact.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v) {
					Intent intent = new Intent();
		        	intent.putExtra("iAmSeller", true);
		        	intent.putExtra("book", currentBook.getBundle());
			    	intent.setClass(BookPageAct.this,PrivateMsgAct.class);
			        startActivity(intent);
				}
	    	});
		}
		else if( currentBook.Status.equals("BOOKED") || currentBook.Status.equals("HALF_SOLD") )
		{
			contactText.setText(R.string.Chat);
			contact.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v) {
					Intent intent = new Intent();
		        	intent.putExtra("iAmSeller", false);
		        	intent.putExtra("book", currentBook.getBundle());
			    	intent.setClass(BookPageAct.this,PrivateMsgAct.class);
			        startActivity(intent);
				}
	    	});
		}
		else if(currentBook.Status.equals("TO_REVIEW") && currentBook.buyerId.equals(LivrocApp.My_Id))
		{
			contactText.setText(R.string.SendFeedBack);
			// The feedback button gets its own background colour to stand apart from the chat and
			// contact states.
			contact.setBackgroundColor(0xFFB62E40);
			contact.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v) {
					final FeedbackDialog dialog = new FeedbackDialog(main);
			        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        dialog.setContentView(R.layout.feedbacklayout);
			        // setRadio runs from the show listener, once the dialog's layout from
			        // setContentView is in place.
			        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						
						public void onShow(DialogInterface d) {
							dialog.setRadio(currentBook.id);
						}
					});
			        dialog.show();
				}
	    	});
		}
		else if( currentBook.Status.equals("SELLER_NOTIFIED") &&  currentBook.sellerId.equals(LivrocApp.My_Id))
		{
			// The seller of a notified book sees the resell and sold buttons in place of the
			// contact button.
			contact.setVisibility(LinearLayout.GONE);
			LinearLayout resellLayout = (LinearLayout)findViewById(R.id.resellLayout);
			resellLayout.setVisibility(LinearLayout.VISIBLE);
			LinearLayout resell = (LinearLayout)findViewById(R.id.resell);
			LinearLayout sold = (LinearLayout)findViewById(R.id.sold);
			
			resell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.ResellMe);
					alertbox.setMessage(R.string.ResellMsg);
					alertbox.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface,
								final int which) {
				        }
					});
					alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface,
								final int which) {

							// The task starts before dialog is assigned, but onPostExecute is
							// delivered on this same UI thread only after this handler returns, so
							// it always sees the new dialog.
							ResellAsync con = new ResellAsync();
							con.execute();
							dialog = new ProgressDialog(main);
							dialog.setCancelable(false);
							dialog.setMessage("");
							dialog.show();
							
				        }
					});
					alertbox.show();
				}
			});
			sold.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.SoldMe);
					alertbox.setMessage(R.string.SoldMsg);
					alertbox.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface,
								final int which) {
				        }
					});
					alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface,
								final int which) {

							SoldAsync con = new SoldAsync();
							con.execute();
							dialog = new ProgressDialog(main);
							dialog.setCancelable(false);
							dialog.setMessage("");
							dialog.show();
							
				        }
					});
					alertbox.show();
				}
			});
		}
		else if(  currentBook.Status.equals("NEW")  )
		{
			// A NEW book needs a login to be contacted; with credits accepted the user picks
			// between paying with credits and contacting the seller, otherwise a plain yes/no
			// confirmation starts the contact.
			contact.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					if (LivrocApp.loggedIn)
					{
						if (acceptCredits == true)
						{
							View view = View.inflate(main, R.layout.alert_dialog_contact_user_credit, null);
							// true = pay with credits, false = contact the seller
							final boolean[] credit_payment = {true};
						    RadioButton rb_first = (RadioButton) view.findViewById(R.id.rb_first);
						    // Checking the first radio button selects contacting the seller; the
						    // second's listener sets the opposite, so the last change wins.
						    rb_first.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						        @Override
						        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						            if (isChecked) { 
						                credit_payment[0] = false;
						            }
						            else{
						            	credit_payment[0] = true;
						            }
						        }
						   });
						   RadioButton rb_second = (RadioButton) view.findViewById(R.id.rb_second);
						   rb_second.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						        @Override
						        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						            if (isChecked) { 
						            	credit_payment[0] = true;
						            }
						            else{
						            	credit_payment[0] = false;
						            }
						        }
						    });
						    AlertDialog.Builder builder = new AlertDialog.Builder(main);
						    builder.setTitle(R.string.ContactMe);
						    builder.setView(view)
						           .setCancelable(false)
						           .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialogInterface, int id) {
						            	   if(credit_payment[0]){
						            		   // BuyWithCredit shows its own progress dialog in
						            		   // onPreExecute, so no dialog is created here.
						            		   new BuyWithCredit().execute();
						            	   }
						            	   else{
						            		   ContactAsync con = new ContactAsync();
												con.execute();
												dialog = new ProgressDialog(main);
												dialog.setCancelable(false);
												dialog.setMessage("");
												dialog.show();
						            	   }
						           }
						       })
						           .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {
						                    // The dialog is not cancelable by back or outside
						                    // taps, so No is the only way to close it without
						                    // acting.
						                    dialog.cancel();
						               }
						           }).show();
						}
						else
						{
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.ContactMe);
							alertbox.setMessage(R.string.ContactMsg);
							alertbox.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
					        }
						});
							alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {

									ContactAsync con = new ContactAsync();
									con.execute();
									dialog = new ProgressDialog(main);
									dialog.setCancelable(false);
									dialog.setMessage("");
									dialog.show();
									
						        }
							});
								alertbox.show();
						}
					}
					else
					{
						AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
						alertbox.setTitle(R.string.Warning);
						alertbox.setMessage(R.string.NotLoggedIn);
						alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogInterface, int which) {
								Intent intent = new Intent();
								intent.setClass(BookPageAct.this, LoginAct.class);
						    	startActivity(intent);
					        }
						});
						alertbox.show();
					}	
				}
			});
		}
		else
		{
			// For every other status or role no main action is offered.
			contact.setVisibility(LinearLayout.GONE);
		}
		
		
		//BUTTON MESSAGE
		
		LinearLayout message = (LinearLayout)findViewById(R.id.button_msg);
		// The messages button opens the message preview for a logged-in user, otherwise the same
		// login warning as the tabs.
		message.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if (LivrocApp.loggedIn)
				{
					
						Intent intent = new Intent();
				        intent.setClass(BookPageAct.this,PreviewMsgAct.class);
				        startActivity(intent);
				}
				else
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
					alertbox.setTitle(R.string.Warning);
					alertbox.setMessage(R.string.NotLoggedIn);
					alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, int which) {
							Intent intent = new Intent();
							intent.setClass(BookPageAct.this, LoginAct.class);
					    	startActivity(intent);
				        }
					});
					alertbox.show();
				}	
			}
		});
		
		// The description view stays hidden unless the book has a non-empty description.
		if(currentBook.description != null && !currentBook.description.equals(""))
		{
			TextView description = (TextView)findViewById(R.id.description);
			description.setVisibility(TextView.VISIBLE);
			description.setText(currentBook.description);
		}
		// FEEDBACK ASYNC
		getFeedBackAsync feed = new getFeedBackAsync();
		// Feedback is loaded asynchronously and fills its list only when the reply arrives;
		// onCreate does not wait for it.
		feed.execute();
	}
	
	
	/**
	 * Each entry is "rating_comment". The split is limited to two parts, so underscores in the
	 * comment survive: "4.5_Great_seller" gives rating 4.5 and comment "Great_seller".
	 */
	public void fillFeedBackMessage(Vector<String> msg)
	{
		LinearLayout ViewLayout = (LinearLayout)findViewById(R.id.feedbacklistlayout);
		// Clears old rows first, so a second call replaces the list instead of adding to it.
		ViewLayout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		View new_view;
		for(String str : msg)
		{
		
			 new_view = inflater.inflate(R.layout.feedbackrow, null);
			 String[] v = str.split("_", 2);
			 // A decimal comma is turned into a dot before parsing, so "4,5" and "4.5" both read
			 // as 4.5.
			 float val = Float.parseFloat(v[0].replace(",", "."));
			 RatingBar ratingBarFeedback = (RatingBar)new_view.findViewById(R.id.ratingBarFeedback);
			 ratingBarFeedback.setRating(val);
			 TextView feedbackComment = (TextView)new_view.findViewById(R.id.feedbackComment);
			 feedbackComment.setText(v[1]);
			 ViewLayout.addView(new_view);
		}
		
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		MenuListFragment.restarted(this);
		
	}
	
	my_adapter mAdapter;

	/**
	 * A fresh adapter is built on each tap, so the pager always reflects the current book; it is
	 * made visible before it jumps to the tapped page.
	 */
	public void setAdapter(int pos) {
		mAdapter = new my_adapter();
		pager.setVisibility(View.VISIBLE);
		pager.setAdapter(mAdapter);
		pager.setCurrentItem(pos);
	}

	int count = 0;
	boolean imageLoadcompleted = false;
	
	public void Complete() {
		TextView support = (TextView)findViewById(R.id.support);
		TextView category = (TextView)findViewById(R.id.category);
		TextView condition = (TextView)findViewById(R.id.condition);
		LinearLayout imagescroller = (LinearLayout)findViewById(R.id.imagescroller);
		ImageView im;
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// The counter is reset before any download starts, so only completions of this pass count
		// toward the total.
		count = 0;
		// with no more pictures than the cover, there is nothing to wait for
		imageLoadcompleted = currentBook.ImageArray == null || currentBook.ImageArray.length == 0;
		pager = (ViewPager)findViewById(R.id.pager);
		
		// Without extra photos no thumbnails beyond the cover are added and the flag set above is
		// already true.
		if(currentBook.ImageArray != null)
		{
			for(int i = 0; i<currentBook.ImageArray.length; i++)
				{
					im = setProductImageInView(layoutInflater, imagescroller); 
					// The callback fires once per finished download in any order; the one that
					// brings count up to the array length opens the pager. With 3 photos the third
					// callback, whichever it is, sets the flag.
					currentBook.downloadImage(im, currentBook.ImageArray[i], i, new Book.ImageListener() {
						@Override
						public void completedImage(int pos, byte[] b) {
							count++;
							if(count == currentBook.ImageArray.length) {
								imageLoadcompleted = true;
							}
						}
					});
					
					// Shifted by one, since tag 0 belongs to the cover.
					im.setTag(i+1);
					im.setOnClickListener(new View.OnClickListener()
					{
					    public void onClick(View v)
					    {
					    	int index = (Integer)v.getTag();
					    	if (imageLoadcompleted){
					    		setAdapter(index);
					    	}
					    }
					});
			}
		}
		
	    // The condition text is looked up in the app's table by the book's State index.
	    condition.setText(LivrocApp.Conditions[currentBook.State]);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		// A digitalMedia of 0 shows Yes, any other value No; a category of 1 shows FreeTime, any
		// other value Instruction.
		support.setText((currentBook.digitalMedia==0) ? R.string.Yes : R.string.No);
		category.setText((currentBook.category==1) ? R.string.FreeTime : R.string.Instruction );
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}
	
	/**
	 * The book is stored as a bundle so that onCreate can rebuild it after the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putBundle("book", currentBook.getBundle());
	}
	
	/**
	 * Inflates one thumbnail, gives it a fixed size and appends it to the given row; the caller
	 * fills the image and tag.
	 */
	private ImageView setProductImageInView(LayoutInflater layoutInflater,
			LinearLayout mainL) {
		
		// The thumbnail is 119 by 160 density-independent pixels converted to pixels; at density
		// 2.0 that is 238 by 320.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Inflated without a parent, so it normally has no layout params yet and the else branch
		// creates them before the view is added.
		ImageView img = (ImageView)layoutInflater.inflate(R.layout.bookimage, null, false);
		img.setMinimumWidth((int)getResources().getDimension(R.dimen.img_width));
		img.setMaxWidth((int)getResources().getDimension(R.dimen.img_width));
		img.setMinimumHeight((int)getResources().getDimension(R.dimen.img_height));
		img.setMaxHeight((int)getResources().getDimension(R.dimen.img_height));
		
		ViewGroup.LayoutParams params = img.getLayoutParams();
		if(params != null)
		{
			img.getLayoutParams().height = (int) (160 * metrics.density);
			img.getLayoutParams().width = (int) (119 * metrics.density);
		}
		else
		{
			 ViewGroup.LayoutParams ly = new ViewGroup.LayoutParams((int) (119 * metrics.density),
					 (int) (160 * metrics.density));
			 img.setLayoutParams(ly);
		}
		mainL.addView(img);
		return img;
	}
	
	
	//////////// ASYNC ////////////////////////////////////////////
	
	
	public class getFeedBackAsync extends AsyncTask<String, Void, String> {
		
	    /**
	     * Downloads the seller's ratings; the session token is added only when one is set.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	        InputStream result = null;
	        HttpURLConnection httpConn = null;
			try {
				URL url = new URL("https://www.pickmybook.com/rest/service/sellerRatings?sellerId=" + currentBook.sellerId 
						+ "&clientType=android&clientVersion=" + LivrocApp.version 
						+ ((LivrocApp.My_Session.equals("")) ? "" : "&sessionToken=" + LivrocApp.My_Session));
				
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				// When the device still counts as online, the error is not returned here: result
				// stays null and the read below decides the outcome.
				if(!LivrocApp.isOnline()){
					return "Error";
				}
			}
			String s;
			try {
				s = LivrocApp.convertStreamToStringFast(result);
				result.close();
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure while reading turns into the marker string "null", which
				// onPostExecute tells apart from "Error".
				s = "null";
			} finally {
				// The connection is released whether the read worked or not.
				if (httpConn != null) httpConn.disconnect();
			}
	        return s;
	    }
	
	    /**
	     * Both marker strings and malformed JSON leave the feedback list empty with no message to
	     * the user.
	     */
	    protected void onPostExecute(String result) {
	    	if (!result.equals("null")) {
	    		if (!result.equals("Error")) {
	    		try {
	    			JSONArray json = new JSONArray(result);
	    			Vector<String> msg = new Vector<String>();
	    			for(int i = 0; i < json.length(); i++)
	    			{
	    				JSONObject o = json.getJSONObject(i);
	    				String str;
	    				double r = o.getDouble("rating");
	    				String m = o.getString("feedback");
	    				// Packs each rating and comment into the "rating_comment" form that
	    				// fillFeedBackMessage splits again.
	    				str = r + "_" + m;
	    				msg.add(str);
	    			}
	    			fillFeedBackMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		}
	    	}
	    }
	}
	
	/**
	 * Pays for the current book with the user's credits and, on success, lowers the local balance.
	 */
	public class BuyWithCredit extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
	        
	        // Shown before the request starts and dismissed first thing in onPostExecute, whatever
	        // the outcome.
	        progressDialog = new ProgressDialog(main);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.ProgressDialogBookPageAct));
			progressDialog.show();
	        
	    }
		
		@Override
		protected String doInBackground(String... params) {
	        InputStream result = null;
	        HttpURLConnection httpConn = null;
	        
			try {
				// The session token is always appended here, even when empty, unlike the other
				// requests.
				URL url = new URL("https://www.pickmybook.com/rest/service/applyCreditsForBook?id=" + currentBook.id
						+ "&sessionToken=" + LivrocApp.My_Session);
				
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();
				// Kept in a field so onPostExecute can tell a 204 reply apart from other answers.
				status_code = httpConn.getResponseCode();
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				if(!LivrocApp.isOnline()){
					return "Error";
				}
			}
			String s;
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
	    	progressDialog.dismiss();
	    	// The shared contact dialog is also dismissed in case it is showing.
	    	if (dialog != null && dialog.isShowing())
				dialog.dismiss();
				if (!result.equals("null")) {
					if (result.equals("Error")) {
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
								alertbox.setTitle(R.string.Warning);
								alertbox.setMessage(R.string.NoConnection);
								alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialogInterface,
											final int which) {
							        }
								});
								alertbox.show();
							}
						});
					} else {
						try {
							JSONObject object = new JSONObject(result);
							// The reply's id field carries the server's error name: too few
							// credits opens the credits screen, buying one's own book only shows a
							// message.
							if( object.getString("id").equalsIgnoreCase("not_enough_credits_error"))
							{
								Toast t=Toast.makeText(main,R.string.NoCreditBookPageAct,Toast.LENGTH_SHORT);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
								Intent intent = new Intent();
						    	intent.setClass(main, CreditAct.class);
						    	startActivity(intent);
							}
							else if( object.getString("id").equalsIgnoreCase("ownbook_error")){
								Toast t=Toast.makeText(main,R.string.OwnerBookPageAct,Toast.LENGTH_SHORT);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
							}
							else if(status_code == 204)
							{
								Toast t=Toast.makeText(main,R.string.ErrorBookPageAct,Toast.LENGTH_SHORT);
								t.setGravity(Gravity.CENTER, 0, 0);
								t.show();
							}
							else
							{
								// Success subtracts the book's credit cost from the local balance
								// and saves it, then opens the search screen; for example a
								// balance of 10 and a cost of 3 leaves 7.
								LivrocApp.My_Credit -= currentBook.credits;
						    	LivrocApp.SaveData();
								Intent intent = new Intent();
								intent.setClass(BookPageAct.this, SearchAct.class);
								startActivity(intent);
							}
						} catch (Exception e) {
							// an empty (204) or unreadable reply: the purchase did not go through
							e.printStackTrace();
							Toast t=Toast.makeText(main,R.string.ErrorBookPageAct,Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					}
				} else {
					Toast t=Toast.makeText(main,R.string.ErrorBookPageAct,Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
	    }
	}
	
	public class ContactAsync extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected void onPreExecute() 
		{
			
        }
		
		/**
		 * Asks the server to book the listing for the current user as buyer.
		 */
		@Override
		protected String doInBackground(String... params) {
	        InputStream result = null;
	        HttpURLConnection httpConn = null;
			try {
				URL url = new URL("https://www.pickmybook.com/rest/service/contactSellerForBookMobile?" +
						"id=" + currentBook.id + "&buyerId="+ LivrocApp.My_Id +
						"&clientType=android&clientVersion=" + LivrocApp.version + 
						((LivrocApp.My_Session.equals("")) ? "" : "&sessionToken=" + LivrocApp.My_Session));
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				if(!LivrocApp.isOnline()){
					return "Error";
				}
			}
			String s;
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
		protected void onProgressUpdate(Void... values) {
		}
	
		@Override
	    protected void onPostExecute(String result) {
	    	// Dismissed before any outcome is handled, so the page is never left blocked behind
	    	// the progress dialog.
	    	if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (!result.equals("null")) {
				if (result.equals("Error")) {
					mhandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
						        }
							});
							alertbox.show();
						}
					});
				} else {
					try {
						JSONObject json = new JSONObject(result);
						
						// optString gives an empty string when status is missing, so a reply
						// without it falls through to the id check instead of throwing.
						if(json.optString("status").equals("BOOKED")){
							
							// A successful booking opens the chat as buyer and closes this page,
							// so back does not return to the now stale listing.
							Intent intent = new Intent();
							intent.putExtra("iAmSeller", false);
							intent.putExtra("book", currentBook.getBundle());
					    	intent.setClass(BookPageAct.this,PrivateMsgAct.class);
					        startActivity(intent);
					        finish();
							
						}
						else if(json.getString("id").equals("ownbook_error")){
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.YouAreTheSeller);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
						        }
							});
							alertbox.show();
						}
						else{
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
						        }
							});
							alertbox.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// A reply that could not be read gives a short toast instead of an alert.
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	
	
	/////////// Resell /////////////////
	
	public class ResellAsync extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected void onPreExecute() {
        }
		
		@Override
		protected String doInBackground(String... params) {
	        InputStream result = null;
	        HttpURLConnection httpConn = null;
			try {
				URL url = new URL("https://www.pickmybook.com/rest/service/resellBookMobile?" +
						"id=" + currentBook.id +
						"&clientType=android&clientVersion=" + LivrocApp.version + 
						((LivrocApp.My_Session.equals("")) ? "" : "&sessionToken=" + LivrocApp.My_Session));
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				if(!LivrocApp.isOnline()){
					return "Error";
				}
			}
			String s;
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
		protected void onProgressUpdate(Void... values) {
		}
	
		@Override
	    protected void onPostExecute(String result) {
	    	if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (!result.equals("null")) {
				if (result.equals("Error")) {
					mhandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
						        }
							});
							alertbox.show();
						}
					});
				} else {
					// Success only needs the reply to parse as a JSON object; on a JSONException
					// the page stays open.
					try {
						
						JSONObject json = new JSONObject(result);
						// Returns to the caller with resell set on the launching intent, mirroring
						// how the top bar tabs report back.
						Intent intent = main.getIntent();
				    	intent.putExtra("resell", true);
				    	main.setResult(RESULT_OK, intent);
				    	finish();
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
public class SoldAsync extends AsyncTask<String, Void, String> {
		
		
		@Override
		protected void onPreExecute() {
        }
		
		@Override
		protected String doInBackground(String... params) {
	        InputStream result = null;
	        HttpURLConnection httpConn = null;
			try {
				URL url = new URL("https://www.pickmybook.com/rest/service/markAsSoldBookMobile?" +
						"id=" + currentBook.id +
						"&clientType=android&clientVersion=" + LivrocApp.version + 
						((LivrocApp.My_Session.equals("")) ? "" : "&sessionToken=" + LivrocApp.My_Session));
				httpConn = (HttpURLConnection)url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "Error";
			} catch (IOException e) {
				e.printStackTrace();
				if(!LivrocApp.isOnline()){
					return "Error";
				}
			}
			String s;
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
		protected void onProgressUpdate(Void... values) {
		}
	
		@Override
	    protected void onPostExecute(String result) {
	    	if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (!result.equals("null")) {
				if (result.equals("Error")) {
					mhandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
							alertbox.setTitle(R.string.Warning);
							alertbox.setMessage(R.string.NoConnection);
							alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogInterface,
										final int which) {
						        }
							});
							alertbox.show();
						}
					});
				} else {
					try {
						
						JSONObject json = new JSONObject(result);
						// Returns to the caller with sold set on the launching intent and closes
						// the page.
						Intent intent = main.getIntent();
				    	intent.putExtra("sold", true);
				    	main.setResult(RESULT_OK, intent);
				    	finish();
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	
	class my_adapter extends PagerAdapter {

		/**
		 * Pages the cover and the extra photos full screen: position 0 is the cover and position n
		 * is extra photo n.
		 */
		int currentPos = 0;

	    @Override
	    public int getCount() {
	        // One page per extra photo plus one for the cover, so a book without extra photos
	        // still has a single cover page.
	        return (currentBook.ImageArray == null ? 0 : currentBook.ImageArray.length) + 1;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return (view == object);
	    }

	    @Override
	    public int getItemPosition(Object object) {
	        // Reports every page as changed, so the pager rebuilds all pages when its data is
	        // refreshed instead of keeping old views.
	        return POSITION_NONE;
	    }

	    public int getCurrentPosition() {
	        return currentPos;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View)object);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {

	        // Each page is a fresh fullimage layout added to the pager container and returned as
	        // its own key, which isViewFromObject compares by identity.
	        View new_view = getLayoutInflater().inflate(R.layout.fullimage, null);

	        ImageView FullImage = (ImageView)new_view.findViewById(R.id.FullImage);
	        FullImage.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v) {
					// Tapping the full image hides the pager and shows the detail page again, like
					// back does.
					pager.setVisibility(View.INVISIBLE);
				}
	        });
	        if(position == 0)
	        {
	        	if(currentBook.bitmap != null) // the cover may still be on its way
	        		FullImage.setImageBitmap(Book.createImage(currentBook.bitmap));
	        }
	        else
	        {
	        	// Extra photos are read from BitmapArray shifted by one: position 2 shows
	        	// BitmapArray[1].
	        	FullImage.setImageBitmap(Book.createImage(currentBook.BitmapArray[position -1]));
	        }
	        container.addView(new_view); 

	        return new_view;
	    }

	}
	
	@Override
	public void onItemSelected(int position, float y) {
		// Selecting a menu entry toggles the sliding menu, which closes it again after the choice.
		menu.toggle();
		
	}

	
}
