/*
 * Looks up a book by ISBN and opens a sell page for it, inside an activity that also has a left
 * sliding menu and navigation buttons. An ISBN arrives in one of three ways: typed with a newline,
 * typed and confirmed with the magnifier, or returned by the barcode scanner. Each way starts
 * ISBNAsync and shows a non-cancelable progress dialog kept in the dialog field. ISBNAsync queries
 * the book service and parses the JSON into a Book held in currentSellBook. DownloadImageAsync
 * then stores the cover bytes in that Book, dismisses the dialog and starts BookSellPageAct. A
 * successful result from that page is passed back to this activity's caller.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ISBNAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener{
	/**
	 * Holds this activity so anonymous listeners and the async tasks can use it as a Context
	 * without writing ISBNAct.this.
	 */
	ISBNAct main;
	SlidingMenu menu; // the menu
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * runnables posted to it run on the UI thread.
	 */
	Handler mhandler=new Handler();
	/**
	 * Replaced by every new lookup and dismissed by whichever task ends that lookup: ISBNAsync on
	 * failure, DownloadImageAsync otherwise.
	 */
	ProgressDialog dialog;
	/**
	 * Set by ISBNAsync before the cover download starts, because DownloadImageAsync writes the
	 * cover bytes into this object and then sends it on.
	 */
	Book currentSellBook;
	/**
	 * Both flags are written only by checkStorage and read right after it in
	 * isExternalStorageAvailableAndWriteable.
	 */
	private boolean externalStorageAvailable;
	private boolean externalStorageWriteable;
	ProgressBar progressBar;
	/**
	 * Request codes that tell onActivityResult whether a result comes from the scanner or from the
	 * sell page.
	 */
	int ISBN=1000;
	int SELL=2000;
	
	@Override
	public void onRestart(){
		super.onRestart();
	    MenuListFragment.restarted(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the menu key as consumed; every other key gets the default handling
		// and its return value.
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				menu.toggle();
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}
	
	//Slidingmenu event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main=this;
		setContentView(R.layout.barcodeview);
		menu=new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// The behind offset is how much content stays visible when the menu is open, so the menu
		// gets w+mw pixels. For example, a 720 px screen with w=300 and mw=60 gives an offset of
		// 360. When the screen is not wider than w+mw, the fixed dimension is used instead.
		int mWidth=this.getWindowManager().getDefaultDisplay().getWidth();
		int w=(int)main.getResources().getDimension(R.dimen.titles_size);
		int mw=(int)main.getResources().getDimension(R.dimen.slidingmenu_offset);
		if((w+mw)<mWidth){
			menu.setBehindOffset(mWidth-w-mw);
		}
		else{
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
		findViewById(R.id.credit_msg).setOnClickListener(new View.OnClickListener(){
	    	  public void onClick(View v){
	    		  Intent intent=new Intent();
	    		  intent.setClass(main, CreditAct.class);
	    		  startActivity(intent);
	      	  }
		});
		// The credit count is written only for a logged-in user; otherwise the text stays as the
		// layout sets it.
		if(LivrocApp.loggedIn){
			((TextView)findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
		}
		TextView MainIcon=(TextView)findViewById(R.id.MainIcon);
	    MainIcon.setOnClickListener(new View.OnClickListener(){
	    	  public void onClick(View v){
	    		  Intent i=new Intent(main,LivrocAct.class);
	    		  // CLEAR_TOP with SINGLE_TOP brings back an existing LivrocAct and drops the
	    		  // activities above it, instead of stacking a new instance.
	    		  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		  main.startActivity(i);	    		    
	      	  }
    	});
	    TextView Search=(TextView)findViewById(R.id.Search);
	    TextView Prenote=(TextView)findViewById(R.id.Prenote);
	    TextView Bought=(TextView)findViewById(R.id.Bought);
		Search.setOnClickListener(new View.OnClickListener(){
	    	  public void onClick(View v){
	    		  // Each of these three buttons returns the launching intent with one boolean
	    		  // extra naming the chosen section, sets RESULT_OK and closes this screen.
	    		  Intent i=main.getIntent();
	    		  i.putExtra("search", true);
	    		  main.setResult(RESULT_OK,i);
	    		  finish();
	      	  }
	    });
		Prenote.setOnClickListener(new View.OnClickListener(){
	    	  public void onClick(View v){
	    		  Intent i=main.getIntent();
	    		  i.putExtra("prenote", true);
	    		  main.setResult(RESULT_OK,i);
	    		  finish();
	      	  }
	    });
	    Bought.setOnClickListener(new View.OnClickListener(){
	    	  public void onClick(View v){
	    		  Intent i=main.getIntent();
	    		  i.putExtra("bought", true);
	    		  main.setResult(RESULT_OK,i);
	    		  finish();
	      	  }
	    });
	    //Slidingmenu event
	    
	    
	    EditText insertISBN=(EditText)findViewById(R.id.ISBNedit);
	    // Only onTextChanged acts. A newline anywhere in the field counts as submitting the ISBN.
	    TextWatcher isbnWatcher=new TextWatcher(){
	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	    		
	    	}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	        int count) {
		        for(int i=0;i<s.length();i++){
		        	if(s.charAt(i)=='\n'){
		        		EditText insertISBN=(EditText)findViewById(R.id.ISBNedit);
		        		// Spaces, newlines, hyphens and dots are stripped, so
		        		// "978-88-04-12345-6\n" is looked up as "9788804123456".
		        		String str=insertISBN.getText().toString().replace(" ", "").replace("\n", "").replace("-","").replace(".","");
		        		// setText fires onTextChanged again. The new text has no newline, so the
		        		// loop finds nothing and no second lookup starts.
		        		insertISBN.setText(s.toString().replace("\n", ""));
				    	// Starting the task before the dialog exists is harmless: onPostExecute
				    	// runs on the UI thread, so it cannot run until this callback has returned
				    	// with dialog assigned.
				    	ISBNAsync isbn=new ISBNAsync();
						isbn.execute(str);
						dialog=new ProgressDialog(main);
						dialog.setCancelable(false);
						dialog.setMessage("");
						dialog.show();
						InputMethodManager imm = (InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden so the progress dialog and any following alert
						// are not covered.
						imm.hideSoftInputFromWindow(insertISBN.getWindowToken(), 0);
						// Stops at the first newline so a single change never starts more than one
						// lookup.
						break;
			        }
		        }
			}
		};
		insertISBN.addTextChangedListener(isbnWatcher);
		ImageView Magnify=(ImageView) findViewById(R.id.Magnify);
		Magnify.setOnClickListener(new View.OnClickListener(){
		  	  public void onClick(View v) {
		  		// Same normalization and lookup as the newline path, for entries submitted without
		  		// a newline.
		  		EditText insertISBN=(EditText)findViewById(R.id.ISBNedit);
				String str=insertISBN.getText().toString().replace(" ", "").replace("\n", "").replace("-","").replace(".","");
				ISBNAsync isbn=new ISBNAsync();
				isbn.execute(str);
				dialog=new ProgressDialog(main);
				dialog.setCancelable(false);
				dialog.setMessage("");
				dialog.show();
				InputMethodManager imm = (InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(insertISBN.getWindowToken(), 0);
		  	  }
		});
		TextView ISBNread=(TextView)findViewById(R.id.ISBNread);
		ISBNread.setOnClickListener(new View.OnClickListener(){
	      	  public void onClick(View arg0) {
	      	    Intent scan_intent=new Intent();
	      	    scan_intent.setClass(ISBNAct.this, zBarCameraActivity.class);
	      	    // The scanned code comes back in onActivityResult under the ISBN request code.
	      	    startActivityForResult(scan_intent,ISBN);
	      	  }
	    });
		TextView ISBNnot=(TextView)findViewById(R.id.ISBNnot);
		ISBNnot.setOnClickListener(new View.OnClickListener(){
	      	  public void onClick(View arg0) {
	      		  Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.bookshop.example/#/vendi")); 
	      		  // NEW_TASK opens the web page in the browser's own task rather than on top of
	      		  // this activity.
	      		  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      		  startActivity(i);
	      	  }
	    });
		LinearLayout back=(LinearLayout)findViewById(R.id.Back);
		back.setOnClickListener(new View.OnClickListener(){
		    	  public void onClick(View v){
		    		  finish();
		      	  }
		});
		LinearLayout message=(LinearLayout)findViewById(R.id.button_msg);
		message.setOnClickListener(new View.OnClickListener(){
	      	  public void onClick(View v){
	      		  // A guest gets a warning whose OK button leads to the login screen; a logged-in
	      		  // user goes straight to the message preview.
	      		  if(!LivrocApp.loggedIn){
	      			  AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
	      			   alertbox.setTitle(R.string.Warning);
	      			   alertbox.setMessage(R.string.NotLoggedIn);
	      			   alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener(){
	      				   public void onClick(DialogInterface arg0, int arg1) {
	      					   Intent intent=new Intent();
	      					   intent.setClass(ISBNAct.this, LoginAct.class);
	      					   startActivity(intent);
	      				   }
	      			   });
	      			   alertbox.show();
	      		  }
	      		  else{
	      			  Intent intent=new Intent();
	                  intent.setClass(ISBNAct.this, PreviewMsgAct.class);
	                  startActivity(intent);
	      		  }
	      	  }
		});
	    
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		if(requestCode==ISBN&&resultCode==RESULT_OK){
			// The scanned value is sent as it comes in the "BarCode" extra, without the stripping
			// applied to typed entries.
			String str=data.getStringExtra("BarCode");
			ISBNAsync isbn=new ISBNAsync();
			isbn.execute(str);
			// A failure to show the dialog is swallowed. The lookup already runs either way, and
			// dialog may then refer to a dialog that was never shown.
			try{
				dialog=new ProgressDialog(main);
				dialog.setCancelable(false);
				dialog.setMessage("");
				dialog.show();
			}catch(Throwable e){}
		}
		else if(requestCode==SELL&&resultCode==RESULT_OK){
			// The sell page's result intent is passed unchanged to this activity's caller, and
			// this screen closes.
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
    /**
     * Decodes at full size first; on OutOfMemoryError it retries with inSampleSize 4, which keeps
     * every fourth pixel in each direction. For example, 1200x1600 becomes 300x400, a sixteenth of
     * the memory. data must be non-null, and BitmapFactory returns null for bytes it cannot
     * decode.
     */
    public static Bitmap decodeByteArray(byte[] data){
    			Bitmap b;
    			try{
    				b=BitmapFactory.decodeByteArray(data, 0, data.length);
    			}catch(OutOfMemoryError o){
    				BitmapFactory.Options options=new BitmapFactory.Options();
    				options.inSampleSize=4;
    				b=BitmapFactory.decodeByteArray(data, 0, data.length,options);
    			}
    			return b;
    	    }
    

	/**
	 * Reads a whole file from the cache folder under external storage into memory.
	 * DownloadImageAsync uses it to load the cover it has just written; the folder name is built
	 * from the class's package in the same way there.
	 */
	public byte[] getByte(String fileName) {
		  Package pack = this.getClass().getPackage();
			String packageName =pack.getName();
			String path= Environment.getExternalStorageDirectory()+"/android/data/"+packageName+"/Cache/";
			File file = new File(path+fileName);
			 
			//create FileInputStream which obtains input bytes from a file in a file system
			//FileInputStream is meant for reading streams of raw bytes such as image data. For reading streams of characters, consider using FileReader.
			
			
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} 
			
			//create a temporary buffer
			byte[] buffer = new byte[2024];
			
			int read;
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
	        try {
				// read returns -1 at end of file, which ends the loop.
				while ( (read=fin.read(buffer))> 0){
					temp.write(buffer, 0, read);
				}
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
				
		    return temp.toByteArray();
	}
	
	/**
	 * Reads a cached file in the same way as getByte, decodes it, and returns a copy made by
	 * createScaledBitmap with filtering off.
	 */
	public Bitmap createImage(String fileName){
		   Package pack =this.getClass().getPackage();
	       String packageName = pack.getName();
	       String path = Environment.getExternalStorageDirectory()+"/android/data/"+packageName+"/Cache/";
		   File file = new File(path+fileName);
		    // Create FileInputStream which obtains input bytes from a file in a file system
		   FileInputStream fin = null;
		   try {
				fin = new FileInputStream(file);
		   } catch (FileNotFoundException e) {
			    e.printStackTrace();
		   } 
		   
			//create a temporary buffer
			byte[] buffer = new byte[2024];
			
			int read;
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			try {
				while ( (read=fin.read(buffer))> 0){
					temp.write(buffer, 0, read);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		
			byte[] temp_arr =temp.toByteArray();
				
			BitmapFactory.Options options=new BitmapFactory.Options();
			Bitmap bmpSource = BitmapFactory.decodeByteArray(temp_arr, 0, temp_arr.length,options);
			float w = bmpSource.getWidth();
	        float h = bmpSource.getHeight();
			
			float bmapWidth=bmpSource.getWidth();
			float bmapHeight=bmpSource.getHeight();
			float wRatio = w / bmapWidth;
	        float hRatio = h / bmapHeight;
	        float ratioMultiplier = wRatio;
			
	        // The smaller of the two ratios is applied to both sides, so the aspect ratio is kept.
	        if(hRatio<wRatio){ratioMultiplier=hRatio;}
			
			
	        int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
			int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
			
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
				return Bitmap.createScaledBitmap(bmpSource, newBmapWidth, newBmapHeight, false);
	}
	
    /**
     * The storage state is read again on every call because media can be mounted or removed at any
     * time. The result is true only when it is mounted read-write.
     */
    public boolean isExternalStorageAvailableAndWriteable() {
    	checkStorage();
    	if (externalStorageAvailable && externalStorageWriteable){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    private void checkStorage() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
		   // We can read and write the media
		   externalStorageAvailable = externalStorageWriteable = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
		    // We can only read the media
		    externalStorageAvailable = true;
		    externalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    externalStorageAvailable = externalStorageWriteable = false;
		}
    }
    
    
	@Override
	public void onItemSelected(int position, float y) {
		menu.toggle();
	}
	
	/**
	 * doInBackground returns one of three kinds of value: "Error" for a malformed URL or an I/O
	 * failure while offline, "null" when the body cannot be read, or the response body. When the
	 * connection fails while online, result stays null. Then either the conversion throws, or
	 * result.close() throws NullPointerException, and both are caught as "null".
	 */
	public class ISBNAsync extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... params) {
	      URL url = null;
	      InputStream result = null;
	      try {
	    	  url = new URL("https://www.bookshop.example/rest/service/searchBook?isbn="+params[0]);
	    	  HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	    	  result=httpConn.getInputStream();
	      } catch (MalformedURLException e1) {
	    	  e1.printStackTrace();
	    	  return "Error";
	      } catch (IOException e) {
	    	  e.printStackTrace(); 
	    	  if(!LivrocApp.isOnline()){
	    	      	 return "Error";
	    	      }
	      }
		  String a="null";
		  try {
		    	a = LivrocApp.convertStreamToStringFast(result);
		    	result.close();
		 } catch (Throwable e) {
		   	e.printStackTrace();
		   	a="null";
		 }
	     return a;
        }
        @Override
        protected void onPreExecute() {
    		
    	}
        @Override
        protected void onProgressUpdate(Void...values ) {
        }
        @Override
        protected void onPostExecute(final String result) {
        	// Three outcomes: "null" shows a toast, "Error" shows a no-connection alert, and
        	// anything else is parsed as the book.
        	if(!result.equals("null")){
        		if(result.equals("Error")){
        			try{
	    				// The dismiss is wrapped; if it throws, the dialog is made cancelable so
	    				// the user can still close it.
	    				if(dialog!=null&&dialog.isShowing()){
	    					dialog.dismiss();
    	    			}
	    			}catch(Throwable e){
	    				dialog.setCancelable(true);    				
	    			}
        			// Already on the UI thread here; posting defers the alert until the current
        			// message has been handled.
        			mhandler.post(new Runnable() {
	    				public void run() {
	    					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
	    					alertbox.setTitle(R.string.Warning);
	    					alertbox.setMessage(R.string.NoConnection);
	    					alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface arg0, int arg1) {} });
	    					alertbox.show();
	    				}
	    			});	
        		}
        		else{
        			JSONObject obj;
        			try {
        				// Any missing key or wrong type throws JSONException and ends in the
        				// ISBN-not-found alert, so the response must contain every field read
        				// below.
        				obj = new JSONObject(result);
        				Book b=new Book();
        				JSONArray author;
        				author=obj.getJSONArray("author");
        				b.Author=new String[author.length()];
        				for(int i=0;i<author.length();i++){
        					b.Author[i]=author.getString(i);
        				}
        				b.Title=obj.getString("title");
        				b.ISBN=obj.getString("isbn");
        				JSONObject SmallImage=obj.getJSONObject("mediumImage");
        				b.image=SmallImage.getString("URL");
        				b.publisher=obj.getString("publisher");
        				String res=obj.getString("releaseDate");
        				// Keeps the last hyphen-separated part that is four characters long.
        				// "2013-05-01" and "01-05-2013" both give "2013", and "13-05-01" gives "".
        				// An empty releaseDate leaves releaseYear untouched.
        				if(!res.equals("")){
        					b.releaseYear="";
        					String[] arr=res.split("-");
        					for(int i=0;i<arr.length;i++){
        						if(arr[i].length()==4){
        							b.releaseYear=arr[i];
        						}
        					}
        				}
        				JSONArray verifyPages;
        				verifyPages=obj.getJSONArray("verifyPages");
        				b.verifyPages=new int[verifyPages.length()];
        				for(int i=0;i<verifyPages.length();i++){
        					b.verifyPages[i]=verifyPages.getInt(i);
        				}
        				JSONArray AdvisedPrice;
        				JSONObject priceob;
        				AdvisedPrice=obj.getJSONArray("advisedPrice");
        				// advisedPrice must hold at least four entries; fewer throws JSONException
        				// and leads to the not-found alert.
        				priceob=AdvisedPrice.getJSONObject(0);
        				b.usedPrice[0]=priceob.getDouble("price");
        				priceob=AdvisedPrice.getJSONObject(1);
        				b.usedPrice[1]=priceob.getDouble("price");
        				priceob=AdvisedPrice.getJSONObject(2);
        				b.usedPrice[2]=priceob.getDouble("price");
        				priceob=AdvisedPrice.getJSONObject(3);
        				b.usedPrice[3]=priceob.getDouble("price");
        				JSONObject pricelist=obj.getJSONObject("listPrice");
        				b.PriceStr=pricelist.getString("FormattedPrice");
        				currentSellBook=b;
        				// The progress dialog stays open during the cover download;
        				// DownloadImageAsync dismisses it.
        				DownloadImageAsync dl=new DownloadImageAsync();
        				dl.execute(b.image);
        			} catch (JSONException e) {
        				try{
        					if(dialog!=null&&dialog.isShowing()){
            					dialog.dismiss();
        					}
        				}catch(Throwable j){
        					dialog.setCancelable(true);    				
        				}
    					AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
    	      		  	alertbox.setTitle(R.string.Warning);
    	      		  	alertbox.setMessage(R.string.ISBNNotFound);
    	      		  	alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener(){
    	      			  public void onClick(DialogInterface arg0, int arg1) {} });
    	      		  	alertbox.show();		
    					e.printStackTrace();
    				}
        		}
        	}
        	else{
        		// On this path the dialog is dismissed directly, without the guard used for the
        		// other outcomes.
        		dialog.dismiss();
        		Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
        	}
        }
    } 
	
	/**
	 * Its onPostExecute decides by currentSellBook.bitmap, not by the returned Boolean, whether to
	 * open the sell page.
	 */
	public class DownloadImageAsync extends AsyncTask<String,Void,Boolean> {
        protected Boolean doInBackground(String... params) {
        	URL url = null;
     	    InputStream result = null;
     	    HttpURLConnection httpConn = null;
     	    try {
     		    url = new URL(params[0]);
     		    httpConn = (HttpURLConnection) url.openConnection();
     		    result=httpConn.getInputStream();
     	    } catch (MalformedURLException e1) {
     		    e1.printStackTrace();
     		    return false;
     		} catch (IOException e) {
     		   e.printStackTrace(); 
     		   if(!LivrocApp.isOnline()){
     			   return false;
     		   }
     		}
     	    // result is still null when the connection failed while the device reported being
     	    // online.
     	    if(result==null){
     	    	return false;
     	    }
     	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
     	    // Multiplying as doubles keeps large volumes from overflowing int arithmetic. For
     	    // example, 5000 blocks of 4096 bytes is 20,480,000 bytes, about 19.5 MB, so the cover
     	    // goes to the cache file.
     	    double sdAvailSize = (double)stat.getAvailableBlocks()*(double)stat.getBlockSize();
	        //One binary megabyte equals 2^20 bytes = 1,048,576 bytes
	        double megaAvailable = sdAvailSize / 1048576;
	        // When storage cannot be written, or 10 MB or less is free, the cover is kept only in
	        // memory.
	        if(!isExternalStorageAvailableAndWriteable()||megaAvailable<=10){
    	    	try {
    	    	     ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
    	    		 byte[]buffer = new byte[1024];
    	    		 int length;
    	    		 while ((length = result.read(buffer))>0) {
    	    		       myOutput.write(buffer, 0, length);
    	    		     }   
    	    		 byte data[]=myOutput.toByteArray();
    	    		 currentSellBook.bitmap=data;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			return null;
	    		} finally {
	    			httpConn.disconnect();
	    		}
    	    }
    		else{    			
    			// this is the nested task class, which is in the same package as the activity, so
    			// the folder matches the one getByte reads from.
    			Package pack =this.getClass().getPackage();
    		    String packageName = pack.getName();
    			File folder=new File(Environment.getExternalStorageDirectory()+"/android/data/"+packageName+"/Cache/");
    			if(!folder.exists()){
    				folder.mkdirs();
    			}
    			// The cache file is named after the last piece that splitter returns for the URL
    			// and "/", so two covers with the same last piece share one file.
    			String[] splitted=LivrocApp.splitter(params[0], "/");
    			String name=splitted[splitted.length-1];
   				File f = new File(Environment.getExternalStorageDirectory()+"/android/data/"+packageName+"/Cache/", name);
   				// FileOutputStream truncates an existing file, and try-with-resources closes the
   				// stream on every exit from the block.
   				try (OutputStream out = new FileOutputStream(f)) {
			           byte[]buffer = new byte[1024];
   	                   int read;
   	                   while((read = result.read(buffer)) != -1){
   	                      out.write(buffer, 0, read);
   	                   }
   	                   result.close();
   	                   out.flush();
	    		} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    			return false;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			// a partly written file would be taken for the whole cover from now on
	    			f.delete();
	    			return false;
	    		} finally {
	    			httpConn.disconnect();
	    		}
    			// The bytes are read back from the file just written, so the Book holds exactly
    			// what was cached.
    			currentSellBook.bitmap=getByte(name);
    		}
	        // Both storage branches return true once their bytes are stored.
	        return true;
        }
        @Override
        protected void onPreExecute() {
    		
    	}
        @Override
        protected void onProgressUpdate(Void...values ) {
        }
        @Override
        protected void onPostExecute(final Boolean result) {
        	// Same guarded dismiss as in ISBNAsync; this task ends a successful lookup.
        	try{
        		if(dialog!=null&&dialog.isShowing()){
        			dialog.dismiss();
	    		}
    		}catch(Throwable e){
    			dialog.setCancelable(true);    				
    		}
        	// the sell page is drawn around the cover: without it (its download failed) it cannot open
        	if(currentSellBook.bitmap==null){
        		Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	// The book goes to the sell page as a bundle under request code SELL; its result is
        	// handled in onActivityResult.
        	Intent intent=new Intent();
    		intent.setClass(ISBNAct.this, BookSellPageAct.class);
    		intent.putExtra("book", currentSellBook.getBundle());
    		startActivityForResult(intent,SELL);
        }
	}
	
}
