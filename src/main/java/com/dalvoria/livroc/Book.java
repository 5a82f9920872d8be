/*
 * Holds one book listing with its seller, buyer, prices and images, and converts it to and from a
 * Bundle using matching keys. Images are fetched by URL. If the external Cache folder already has
 * a file named after the URL's last segment, its bytes are read and shown at once. Otherwise an
 * AsyncTask downloads them on a pooled thread, writes them to that folder when there is room or
 * keeps them in memory, and stores them in this Book's fields before onPostExecute decodes them
 * into the ImageView. The download tasks are inner classes, so they share and overwrite the owning
 * Book's byte fields and BitmapArray slots, while ThreadAzaPool tracks started tasks and runs them
 * in parallel where the platform allows.
 */
package com.dalvoria.livroc;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ImageView;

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
import java.util.Vector;

public class Book {

	String id;
	String ISBN;
	LivrocMsg Msg;
	double Price;
	String PriceStr;
	double usedPrice[] = new double[4];
	boolean isAmazon = false;
	int State;
	String[] ImageArray = null;
	String BuyerUrlImage;
	/**
	 * Image bytes per position, indexed by the pos given to downloadImage; a slot stays null until
	 * that position's image is loaded, and the array must already have more than pos slots when
	 * such a call is made.
	 */
	byte[][] BitmapArray = null;
	/**
	 * Encoded image bytes, not decoded bitmaps: each is turned into a Bitmap only when shown,
	 * through createImage, which also lets getBundle store them directly.
	 */
	byte[] bitmapseller;
	byte[] bitmapbuyer;
	byte[] bitmap;
	float distance;
	boolean acceptCredits;
	String address;
	int[] verifyPages;
	String description;
	String image;
	String buyerId;
	String sellerId;
	String SellerUrlImage;
	String Status;
	String[] Author;
	String SellerName = null;
	String BuyerName;
	String code;
	String Title = "";
	String publisher;
	String releaseYear;
	int sellerTotalRatings;
	int buyerTotalRatings;
	int totalMessages = 0;
	int digitalMedia;
	int category;
	int Limit;
	int rating;
	int credits;
	double sellerRate;
	double buyerRating;
	double lat, lon;
	String detailUrl;
	long timeOrder;
	
	
	
	
	/**
	 * The keys here must match createFromBundle. BitmapArray is stored as its length plus one
	 * "BitmapArray_i" entry per non-null slot. Slots that were null come back null.
	 */
	public Bundle getBundle() {
		Bundle b = new Bundle();
		
		if(bitmapseller!=null) b.putByteArray("bitmapseller", bitmapseller);
		if(bitmapbuyer!=null) b.putByteArray("bitmapbuyer", bitmapbuyer);
		if(bitmap!=null) b.putByteArray("bitmap", bitmap);
		if(ImageArray!=null) b.putStringArray("ImageArray", ImageArray);
		if(BitmapArray!=null){
			b.putInt("BitmapArrayLength", BitmapArray.length);
			for(int i=0; i<BitmapArray.length; i++){
				if(BitmapArray[i]!=null)
					b.putByteArray("BitmapArray_"+i, BitmapArray[i]);
			}
		}
		b.putBoolean("isAmazon", isAmazon);
		b.putDoubleArray("usedPrice", usedPrice);
		b.putFloat("distance", distance);
		b.putBoolean("acceptCredits", acceptCredits);
		b.putIntArray("verifyPages", verifyPages);
		b.putInt("sellerTotalRatings", sellerTotalRatings);
		b.putInt("buyerTotalRatings", buyerTotalRatings);
		b.putInt("totalMessages", totalMessages);
		b.putInt("State", State);
		b.putInt("Limit", Limit);
		b.putInt("digitalMedia", digitalMedia);
		b.putInt("category", category);
		b.putInt("rating", rating);
		b.putInt("credits", credits);
		b.putDouble("sellerRate", sellerRate);
		b.putDouble("buyerRating", buyerRating);
		b.putDouble("lat", lat);
		b.putDouble("lon", lon);
		b.putDouble("Price", Price);
		b.putLong("timeOrder", timeOrder);
		// Msg is written as a nested Bundle only when present; on the way back createFromBundle
		// passes a missing entry on as null.
		if(Msg!=null) b.putBundle("Msg", Msg.getBundle());
		b.putString("PriceStr", PriceStr);
		b.putString("releaseYear", releaseYear);
		b.putString("detailUrl", detailUrl);
		b.putString("Status", Status);
		b.putString("sellerId", sellerId);
		b.putString("buyerId", buyerId);
		b.putString("image", image);
		b.putString("publisher", publisher);
		b.putString("description", description);
		b.putString("address", address);
		b.putString("SellerName", SellerName);
		b.putString("SellerUrlImage", SellerUrlImage);
		b.putString("BuyerName", BuyerName);
		b.putString("id", id);
		b.putString("code", code);
		b.putString("Title", Title);
		b.putString("ISBN", ISBN);
		b.putString("BuyerUrlImage", BuyerUrlImage);
		b.putStringArray("Author", Author);
		
		return b;
	}
	
	public static Book createFromBundle(Bundle b) {
		Book book = new Book();
		
		book.bitmapseller = b.getByteArray("bitmapseller");
		book.bitmapbuyer = b.getByteArray("bitmapbuyer");
		book.bitmap = b.getByteArray("bitmap");
		book.ImageArray = b.getStringArray("ImageArray");
		// -1 marks that no array was stored, so a Book saved without BitmapArray comes back with
		// null, while a stored length of 0 still yields an empty array.
		int temp = b.getInt("BitmapArrayLength", -1);
		if(temp>=0) {
			book.BitmapArray = new byte[temp][];
			for(int i=0; i<temp; i++) {
				book.BitmapArray[i] = b.getByteArray("BitmapArray_"+i);
			}
		}
		// Keys missing from the Bundle give 0, false or null here, so a Bundle not produced by
		// getBundle still builds a Book, with default values.
		book.isAmazon = b.getBoolean("isAmazon");
		book.usedPrice = b.getDoubleArray("usedPrice");
		book.distance = b.getFloat("distance");
		book.acceptCredits = b.getBoolean("acceptCredits");
		book.verifyPages = b.getIntArray("verifyPages");
		book.sellerTotalRatings = b.getInt("sellerTotalRatings");
		book.buyerTotalRatings = b.getInt("buyerTotalRatings");
		book.totalMessages = b.getInt("totalMessages");
		book.State = b.getInt("State");
		book.Limit = b.getInt("Limit");
		book.digitalMedia = b.getInt("digitalMedia");
		book.category = b.getInt("category");
		book.rating = b.getInt("rating");
		book.credits = b.getInt("credits");
		book.sellerRate = b.getDouble("sellerRate");
		book.buyerRating = b.getDouble("buyerRating");
		book.lat = b.getDouble("lat");
		book.lon = b.getDouble("lon");
		book.Price = b.getDouble("Price");
		book.timeOrder = b.getLong("timeOrder");
		book.Msg = LivrocMsg.createFromBundle(b.getBundle("Msg"));
		book.PriceStr = b.getString("PriceStr");
		book.releaseYear = b.getString("releaseYear");
		book.detailUrl = b.getString("detailUrl");
		book.Status = b.getString("Status");
		book.sellerId = b.getString("sellerId");
		book.buyerId = b.getString("buyerId");
		book.image = b.getString("image");
		book.publisher = b.getString("publisher");
		book.description = b.getString("description");
		book.address = b.getString("address");
		book.SellerName = b.getString("SellerName");
		book.SellerUrlImage = b.getString("SellerUrlImage");
		book.BuyerName = b.getString("BuyerName");
		book.BuyerUrlImage = b.getString("BuyerUrlImage");
		book.id = b.getString("id");
		book.code = b.getString("code");
		book.Title = b.getString("Title");
		book.ISBN = b.getString("ISBN");
		book.Author = b.getStringArray("Author");
		
		return book;
	}
	
	/**
	 * Drops the book image and all position images but keeps the seller and buyer pictures.
	 */
	public void clear() {
		try {
			bitmap = null;
			BitmapArray = null;
		} catch (Throwable e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * Loads the image at position pos with no completion callback.
	 */
	public void downloadImage(ImageView im, String imstr, int pos) {
		downloadImage(im, imstr, pos, null);
	}
	
	/**
	 * Loads the image at imstr into im and into BitmapArray[pos]; on a miss a
	 * DownloadImageWithPosAsync is queued and the call returns at once, while on a cache hit
	 * everything, the listener call included, happens synchronously on the caller's thread.
	 */
	public void downloadImage(ImageView im, String imstr, int pos, ImageListener listener) {
		
		if(!isExternalStorageAvailableAndWriteable()) {
			DownloadImageWithPosAsync dl = new DownloadImageWithPosAsync();
			dl.im = im;
			dl.listener = listener;
			// pos travels as a String because both varargs params share the String type; the task
			// parses it back with Integer.parseInt.
			ThreadAzaPool.add(dl, imstr, ""+pos);
		}
		
		else {
			Package pack = this.getClass().getPackage();
			String packageName = pack.getName();
			String splitted[] = LivrocApp.splitter(imstr, "/");
			// The cache file is named after the URL's last "/" segment, e.g. a URL ending in
			// covers/123.jpg maps to Cache/123.jpg, so URLs with the same final segment share one
			// file.
			String img = splitted[splitted.length-1];
			File file = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/" + img);
		
			if(!file.exists()) {
				DownloadImageWithPosAsync dl = new DownloadImageWithPosAsync();
				dl.im = im;
				dl.listener = listener;
				ThreadAzaPool.add(dl, imstr, ""+pos);
			}
		
			else {
				// The slot is filled before decoding, so the listener receives exactly the bytes
				// that were shown.
				BitmapArray[pos] = getByte(img);
				im.setImageBitmap(createImage(BitmapArray[pos]));
				if(listener!=null) listener.completedImage(pos, BitmapArray[pos]);
			}
		}
	}
	
	/**
	 * Book image from the image field, shown with no tag check, since kind -1 falls to the
	 * book-image branch.
	 */
	public void downloadImage(ImageView im) {
		downloadImage(im, -1, null);
	}
	
	/**
	 * Book image from the image field, shown only if im still carries tag.
	 */
	public void downloadImage(ImageView im, int tag) {
		downloadImage(im, -1, null, tag);
	}
	
	/**
	 * With url null the image field is downloaded; imageKind picks which byte field receives it.
	 */
	public void downloadImage(ImageView im, int imageKind, String url) {
		downloadImage(im, imageKind, url, -1);
	}
	
	// imageKind: 0 = seller picture, 1 = buyer picture, anything else = book image
    public void downloadImage(ImageView im, int imageKind, String url, int tag) {
		
    	if(!isExternalStorageAvailableAndWriteable()) {
    		DownloadImageAsync dl = new DownloadImageAsync();
    		dl.im = im;
    		dl.imageKind = imageKind;
    		dl.tag = tag;
    		// A null url falls back to the book's own image URL whatever imageKind is.
    		ThreadAzaPool.add(dl, url==null?image:url);
    	}
    	
    	else {
	    	Package pack = this.getClass().getPackage();
			String packageName = pack.getName();
			String splitted[] = LivrocApp.splitter(url==null?image:url, "/");
			String img = splitted[splitted.length-1];
			File file = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/" + img);
		
			if(!file.exists()) {
				DownloadImageAsync dl = new DownloadImageAsync();
				dl.im = im;
	    		dl.imageKind = imageKind;
	    		dl.tag = tag;
	    		ThreadAzaPool.add(dl, url==null?image:url);
			}
		
			else {
				// imageKind picks the field that receives the bytes: 0 for seller, 1 for buyer,
				// and anything else for the book image. The same choice is used below to pick
				// what is displayed.
				if(imageKind==0) bitmapseller = getByte(img);
				else if(imageKind==1) bitmapbuyer = getByte(img);
				else bitmap = getByte(img);
				
				if(imageKind==0) {
					// With a tag, the image is shown only if the view's tag still equals it, so a
					// view given another tag since the call keeps its picture; the view's tag must
					// then hold an Integer or the cast fails.
					if(tag!=-1) {
						int idtag = (Integer)im.getTag();
						if(idtag==tag)
							im.setImageBitmap(createImage(bitmapseller));
					}
					else im.setImageBitmap(createImage(bitmapseller));
					       
				}
				else if(imageKind==1) im.setImageBitmap(createImage(bitmapbuyer));
				else {
					if(tag!=-1) {
						int idtag = (Integer)im.getTag();
						if(idtag==tag)
							im.setImageBitmap(createImage(bitmap));
					}
					else im.setImageBitmap(createImage(bitmap));
				}
			}
    	}
    }
	
	/**
	 * Downloads one image URL on a background thread into the owning Book's bitmapseller,
	 * bitmapbuyer or bitmap, picked by imageKind, then shows it in im; tag -1 turns off the tag
	 * check done before showing.
	 */
	public class DownloadImageAsync extends AsyncTask<String, Void, Boolean> {
		ImageView im;
		int imageKind;
		int tag = -1;
		@Override
		protected void onPreExecute() { }
		@Override
		protected Boolean doInBackground(String... params) {
			URL url;
			InputStream result = null;
			HttpURLConnection httpConn = null;
			try {
				url = new URL(params[0]);
				httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				return false;
			} catch (IOException e2) {
				e2.printStackTrace();
				if(!LivrocApp.isOnline()) return false;
			} 
			
			// Any failure to open the stream ends here with false, and onPostExecute then leaves
			// the view unchanged.
			if(result==null) return false;
			
			else {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				// Free space in MiB; each factor is cast to double before multiplying so block
				// count times block size cannot overflow int. Example: 5,000 free blocks of 4,096
				// bytes give 20,480,000 bytes, about 19.5 MiB, above the 10 MiB limit, so the file
				// branch runs.
				double mb = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / (double)(1024 * 1024);
				// With no writeable cache or 10 MiB or less free, the bytes are kept only in
				// memory and nothing is written to disk, so a later call for the same URL
				// downloads again.
				if(!isExternalStorageAvailableAndWriteable() || !(mb>10)) {
					try{
						ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
					    int length = 0;
					    while ((length = result.read(buffer)) > 0) {
					        myOutput.write(buffer, 0, length);
					    }
					
						byte[] data = myOutput.toByteArray();
					
						if(imageKind == 0) bitmapseller = data;
						else if(imageKind==1) bitmapbuyer = data;
						else bitmap = data;
					
					} catch (IOException e1) {
						e1.printStackTrace();
						return false;
					} finally {
						// disconnect runs on success and failure alike, releasing the connection.
						httpConn.disconnect();
					}
					
				}
				
				else {
					// The inner task's class sits in the same package as Book, so this resolves to
					// the same Cache folder that getByte and checkStorage use.
					String packageName = this.getClass().getPackage().getName();
					String splitted[] = LivrocApp.splitter(params[0], "/");
					String name = splitted[splitted.length-1];
					
					File f = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/", name);
					// try-with-resources closes the file stream before any catch block runs, so
					// the delete below acts on a closed file.
					try (OutputStream out = new FileOutputStream(f)) {
						byte buf[]=new byte[1024];
						int len;
						while((len=result.read(buf))!=-1){
						out.write(buf, 0, len);
						}
						result.close();
						out.flush();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						return false;
					} catch (IOException e2) {
						e2.printStackTrace();
						// a partly written file would be taken for the whole image from now on
						f.delete();
						return false;
					} finally {
						httpConn.disconnect();
					}
					
					// The bytes are read back from the file just written, so the field and the
					// cache file hold the same image.
					if(imageKind == 0) bitmapseller = getByte(name);
					else if(imageKind==1) bitmapbuyer = getByte(name);
					else bitmap = getByte(name);
					
				}
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground; im is touched only here because views
			// may not be changed from the worker thread.
			if(result) {
				if(imageKind == 0) {
					if(tag!=-1) {
						int idtag = (Integer)im.getTag();
						if(idtag==tag)
							im.setImageBitmap(createImage(bitmapseller));
					}
					else im.setImageBitmap(createImage(bitmapseller));
					       
				}
				else if(imageKind==1) im.setImageBitmap(createImage(bitmapbuyer));
				else if(bitmap != null) { // null when the list dropped this book's image meanwhile
					if(tag!=-1) {
						int idtag = (Integer)im.getTag();
						if(idtag==tag)
							im.setImageBitmap(createImage(bitmap));
					}
					else im.setImageBitmap(createImage(bitmap));
				}
			}
		}
		@Override
		protected void onProgressUpdate(Void... values) { }
	}
	
	/**
	 * Callback for position downloads; completedImage gets the position and the raw bytes stored
	 * in BitmapArray, on the UI thread after a download or on the caller's thread for a cache hit.
	 */
	static public abstract class ImageListener {
		public abstract void completedImage(int pos, byte[] image);
	}
	
	/**
	 * Same download as DownloadImageAsync but for one slot of BitmapArray; params are the URL and
	 * the position as a String.
	 */
	public class DownloadImageWithPosAsync extends AsyncTask<String, Void, Boolean> {
		ImageView im;
		int pos = 0;
		ImageListener listener = null;
		@Override
		protected void onPreExecute() { }
		@Override
		protected Boolean doInBackground(String... params) {
			URL url;
			InputStream result = null;
			HttpURLConnection httpConn = null;
			// The position is parsed before any network work, so a non-numeric params[1] throws
			// before a connection opens.
			pos = Integer.parseInt(params[1]);
			
			try {
				url = new URL(params[0]);
				httpConn = (HttpURLConnection) url.openConnection();
				result = httpConn.getInputStream();
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				return false;
			} catch (IOException e2) {
				e2.printStackTrace();
				if(!LivrocApp.isOnline()) return false;
			} 
			
			if(result==null) return false;
			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double mb = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / (double)(1024 * 1024);
			
			if(!isExternalStorageAvailableAndWriteable() || !(mb>10)) {
				try{
					ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
				    int length = 0;
				    while ((length = result.read(buffer)) > 0) {
				        myOutput.write(buffer, 0, length);
				    }
				    
				    byte[] data = myOutput.toByteArray();
				    // BitmapArray must already hold more than pos entries when the task is queued
				    // for this store to succeed.
				    BitmapArray[pos] = data;
					
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				} finally {
					httpConn.disconnect();
				}
			}
			
			else {
				String packageName = this.getClass().getPackage().getName();
				String splitted[] = LivrocApp.splitter(params[0], "/");
				String name = splitted[splitted.length-1];
				
				File f = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/", name);
				try (OutputStream out = new FileOutputStream(f)) {
					byte buf[]=new byte[1024];
					int len;
					while((len=result.read(buf))!=-1){
					out.write(buf, 0, len);
					}
					result.close();
					out.flush();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return false;
				} catch (IOException e2) {
					e2.printStackTrace();
					// a partly written file would be taken for the whole image from now on
					f.delete();
					return false;
				} finally {
					httpConn.disconnect();
				}
				
				// As in the single-image task, the slot is filled from the file just written.
				BitmapArray[pos] = getByte(name);
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// When the download failed, the slot stays empty and the view unchanged.
			if(result) {
				im.setImageBitmap(createImage(BitmapArray[pos]));
				if(listener!=null) listener.completedImage(pos, BitmapArray[pos]);
			}
		}
		@Override
		protected void onProgressUpdate(Void... values) { }
	}
	

    /**
     * Decodes at full size; if that runs out of memory it decodes again with inSampleSize 4,
     * keeping every fourth pixel in each direction, e.g. a 2000x1600 image comes back as 500x400,
     * a sixteenth of the pixels.
     */
    static public Bitmap decodeByteArray(byte[] data) {
    	Bitmap b;
 
    	try{
    		b = BitmapFactory.decodeByteArray(data, 0, data.length);
    	} catch(OutOfMemoryError e){
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 4;
    		b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    	}
 
    	return b;
    }
	
	/**
	 * Tracks started download tasks in one static list shared by all Books so they can be
	 * cancelled together.
	 */
	static class ThreadAzaPool {
		static Vector<AsyncTask> ListAsync = new Vector<AsyncTask>();
		
		public static <T> void add(AsyncTask<T,?,?> task, T... params) {
			add(false, task, params);
		}
		
		public static <T> void add(boolean forceCancel, AsyncTask<T,?,?> task, T... params) {
			AsyncTask temp;
			
			// Finished tasks are dropped from the list before the new one is added.
			for(int i=0; i<ListAsync.size(); i++) {
				temp = ListAsync.elementAt(i);
				if(temp==null) ListAsync.remove(i);
				if(temp.getStatus()==AsyncTask.Status.FINISHED) {
					ListAsync.remove(i);
				}
			}
			
			// forceCancel cancels every pending or running task with interruption and empties the
			// list before starting the new task; add(task, params) passes false, so it only
			// appends.
			if(forceCancel) {
				for(int i=0; i<ListAsync.size(); i++) {
					temp = ListAsync.elementAt(i);
					if(temp!=null && temp.getStatus()!=AsyncTask.Status.FINISHED) {
						if(temp.getStatus()==AsyncTask.Status.PENDING || temp.getStatus()==AsyncTask.Status.RUNNING)
							temp.cancel(true);
					}
				}
				ListAsync.clear();
			}
			
			ListAsync.add(task);
			
			executeAsyncTask(task, params);
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public static <T> void executeAsyncTask(AsyncTask<T,?,?> task, T... params) {
			// From Honeycomb on, plain execute runs tasks one at a time; the thread pool executor
			// lets several image downloads run at once. Earlier versions use plain execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				
			} else {
				task.execute(params);
			}
		}
	}
	
	/**
	 * Decodes at full size with no options; BitmapFactory returns null for bytes it cannot decode,
	 * such as the empty array getByte returns after a read error.
	 */
	public static Bitmap createImage(byte[] arr) {
		return BitmapFactory.decodeByteArray(arr, 0, arr.length, null);
	}
	
	/**
	 * Reads a whole cache file into memory in 2024-byte chunks and returns its bytes; callers pass
	 * the URL's last segment as the name, and an empty array comes back when reading fails
	 * partway.
	 */
	public byte[] getByte(String fileName){
		Package pack = this.getClass().getPackage();
		String packageName = pack.getName(); 

		String path = Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/";
		File file = new File(path+fileName);

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte fileContent[] = new byte[2024];
		ByteArrayOutputStream temp = new ByteArrayOutputStream();

		try {
			int read;
			while ((read = fin.read(fileContent)) > 0) {
				temp.write(fileContent,0,read);
			}
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
			// the bytes read so far are no whole image
			temp.reset();
			try { fin.close(); } catch (IOException e1) { }
		}

		return temp.toByteArray();
	}
	
	/**
	 * Results of the latest checkStorage call, refreshed by every
	 * isExternalStorageAvailableAndWriteable call.
	 */
	private boolean externalStorageAvailable;
	private boolean externalStorageWriteable; 
	
	/**
	 * Checks the storage state afresh on every call, since the card can be mounted or removed
	 * between calls.
	 */
	public boolean isExternalStorageAvailableAndWriteable() {
		checkStorage();
		return externalStorageAvailable && externalStorageWriteable;
	}
	
	private void checkStorage() {
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			// writeable only where the cache folder is, or can be made: it is made here, before any download
			File folder = new File(Environment.getExternalStorageDirectory() + "/android/data/" + getClass().getPackage().getName() + "/Cache/");
			externalStorageWriteable = folder.isDirectory() || folder.mkdirs();
			externalStorageAvailable = true;
		} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalStorageWriteable = false;
			externalStorageAvailable = true;
		} else {
			externalStorageWriteable = false;
			externalStorageAvailable = false;
		}
	}
}
