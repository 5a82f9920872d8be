/*
 * Shows the signed-in user's own book listings in three tabs: on sale, booked and sold. Each tab
 * is filled by an AsyncTask that fetches a JSON array from the REST service, parses it in
 * getBookList into the shared BookList and binds it through BookAdapter. CurrentStatus records the
 * selected tab, and each list task drops its result if the tab changed while it ran. Tapping an
 * on-sale row loads the full book, downloads every photo with one DownloadImageAsync each and then
 * opens the edit page; booked and sold rows open the book or message pages instead. Every child
 * screen is started with request code RESELL, so onActivityResult alone decides which tab to
 * reload, while adding a book needs a known location, which drives the GPS dialogs, ForceRestarted
 * and onRestart.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MenuListFragment.OnItemSelectedListener only so that choosing any entry in the
 * sliding menu closes it again; the navigation itself is not done here.
 */
public class SoldAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

    /**
     * Created in onCreate; the hardware menu key, the on-screen menu button and onItemSelected all
     * call toggle on this same instance.
     */
    SlidingMenu menu;
    /**
     * Always the same object as this, assigned first in onCreate, so anonymous listeners and
     * AsyncTask callbacks can use it as the Context for dialogs, Toasts and Intents.
     */
    SoldAct main;
    /**
     * Static so it keeps its value while the user is away in the system location settings: the Yes
     * button of buildAlertMessageNoGps sets it, and onRestart checks it and clears it once GPS is
     * on.
     */
    static boolean ForceRestarted = false;
    /**
     * One field shared by three flows: the GPS wait in onRestart, the delete in the row's
     * confirmation and the photo loading of an on-sale row. Each flow overwrites it, and the code
     * that finishes dismisses whichever dialog is stored at that moment.
     */
    ProgressDialog dialog;
    /**
     * Booked or sold row whose details GetGenericBookDetail or GetGenericBookDetailForMsg fetch;
     * it must be assigned before those tasks start, since their doInBackground reads
     * currentBook.id.
     */
    Book currentBook;
    /**
     * On-sale book being prepared for the edit page: the row click sets it, GetWholeBookDetail
     * replaces it with a freshly parsed Book and DownloadImageAsync fills its BitmapArray slot by
     * slot. It is cleared after any RESULT_OK on RESELL.
     */
    Book currentSellBook;
    /**
     * One flag per photo URL of currentSellBook, set to true when that photo's download task
     * finishes, whether it succeeded or not; the edit page opens only when every flag is true.
     */
    boolean[] checkImage;
    /**
     * Tab codes kept in CurrentStatus and also passed as the "Status" extra to the message and
     * book pages.
     */
    int STATUS_SELLING = 0;
    int STATUS_PRENOTED = 1;
    int STATUS_SOLD = 2;
    /**
     * Request code used by every startActivityForResult in this class, so each child screen's
     * result comes back through the RESELL branch of onActivityResult.
     */
    int RESELL = 1000;
    /**
     * Starts on the on-sale tab because onCreate loads that list first; the list tasks compare
     * against it to throw away results for a tab that is no longer selected.
     */
    int CurrentStatus = STATUS_SELLING;
    /**
     * Built during field initialisation on the UI thread, so posted runnables, including the GPS
     * timeout, run on that thread.
     */
    Handler mhandler = new Handler();
    /**
     * The pending 30-second GPS timeout from onRestart, stored so callIsbn can remove it before it
     * fires.
     */
    Runnable gpsTimeout;
    // 목록 불러오기 대기상태 progress bar
    ProgressBar progressBar;

    /**
     * Returning true for the menu key stops the event there; every other key gets the default
     * handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {	// 하드웨어의 "메뉴" 버튼을 눌렀을 때
		    menu.toggle();	// 메뉴 표시
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Builds the sliding menu, wires the header buttons, the three tab labels and the add-book
     * button, then starts loading the on-sale list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assigned before any listener or task can run, since all of them use main as their
        // Context.
        main = this;
        setContentView(R.layout.sell);

        // 슬라이딩 메뉴 적용 부분
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        // Screen width in pixels, used below to size the menu panel.
        Display display = getWindowManager().getDefaultDisplay();
        int mWidth = display.getWidth();

        // 메뉴 너비 지정
        int w = (int) main.getResources().getDimension(R.dimen.titles_size);
        int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);

        // The behind offset is how much content stays visible when the menu is open, so the menu
        // panel becomes w + mw wide. Example: a 720-pixel screen with w = 300 and mw = 60 gives an
        // offset of 360 and a 360-pixel panel; on a screen 360 or narrower the fixed resource
        // offset is used instead.
        if ((w + mw) < mWidth)
            menu.setBehindOffset(mWidth - w - mw);
        else
            menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);
        
        // Final so the tab listeners can capture it; a null adapter empties the list until a task
        // binds the new one.
        final ListView ListBook = (ListView) findViewById(R.id.ListBook);
        ListBook.setAdapter(null);

        // 크레딧 구매 이동
        View credit = findViewById(R.id.credit_msg);
        // Tapping the credit message opens CreditAct on top of this screen.
        credit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SoldAct.this, CreditAct.class);
				startActivity(intent);
			}
		});
        
        // 크레딧 개수 표시
        if(LivrocApp.loggedIn) {
        	// The balance is written only for a logged-in user; otherwise the view keeps whatever
        	// the layout gives it.
        	TextView tv_user_credits = (TextView) findViewById(R.id.tv_user_credits);	// 잔액 금액 표시
        	tv_user_credits.setText(String.valueOf(LivrocApp.My_Credit));
        }

        // 메인 아이콘 클릭
        TextView MainIcon = (TextView) findViewById(R.id.MainIcon);
        // With CLEAR_TOP and SINGLE_TOP, an existing LivrocAct in the task is brought forward and
        // the activities above it, this one included, are finished instead of a new copy being
        // stacked.
        MainIcon.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {
                final Intent intent = new Intent(main, LivrocAct.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main.startActivity(intent);
            }

        });
        
        // 메뉴 열기 버튼 클릭
        LinearLayout button_menu = (LinearLayout) findViewById(R.id.button_menu);
        button_menu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});

        // The tab labels double as the tab indicator: the selected one is orange, rgb(255, 110,
        // 0), and the other two are black.
        final TextView Selling = (TextView) findViewById(R.id.Selling);
        final TextView Prenote = (TextView) findViewById(R.id.Prenote);
        final TextView Bought = (TextView) findViewById(R.id.Bought);

        final ResizableImageView selectbook = (ResizableImageView) findViewById(R.id.selectbook);
        final RelativeLayout selectbookRelative = (RelativeLayout) findViewById(R.id.selectbookRelative);

        // Each tab click follows the same order: recolour, empty the list, show the spinner, set
        // CurrentStatus, then start the task. Because CurrentStatus changes before the new task
        // runs, an older task for another tab finds a mismatch in onPostExecute and discards its
        // result.
        Selling.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {

                LivrocApp.sendFlurry("Vendi/In Vendita");

                Selling.setTextColor(Color.rgb(255, 110, 0));
                Prenote.setTextColor(Color.BLACK);
                Bought.setTextColor(Color.BLACK);

                ListBook.setAdapter(null);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                CurrentStatus = STATUS_SELLING;

                // The add-book button is only shown on the on-sale tab; both other tabs hide it
                // together with its container.
                selectbook.setVisibility(View.VISIBLE);
                selectbookRelative.setVisibility(View.VISIBLE);

                final GetSellingBooks get = new GetSellingBooks();
                get.execute();

            }

        });

        // Booked books are fetched with status=BOOKED and shown with the message row layout, so
        // each row carries a message counter instead of a delete button.
        Prenote.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {

                LivrocApp.sendFlurry("Vendi/Prenotati");

                Selling.setTextColor(Color.BLACK);
                Prenote.setTextColor(Color.rgb(255, 110, 0));
                Bought.setTextColor(Color.BLACK);

                ListBook.setAdapter(null);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                CurrentStatus = STATUS_PRENOTED;

                selectbook.setVisibility(View.GONE);
                selectbookRelative.setVisibility(View.GONE);

                final GetBookedBooks get = new GetBookedBooks();
                get.execute();

            }

        });

        // Sold books use the same message row layout as booked ones; only the task and the status
        // code differ.
        Bought.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {

                LivrocApp.sendFlurry("Vendi/Venduti");

                Selling.setTextColor(Color.BLACK);
                Prenote.setTextColor(Color.BLACK);
                Bought.setTextColor(Color.rgb(255, 110, 0));

                ListBook.setAdapter(null);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                selectbook.setVisibility(View.GONE);
                selectbookRelative.setVisibility(View.GONE);

                CurrentStatus = STATUS_SOLD;

                final GetSoldBooks get = new GetSoldBooks();
                get.execute();

            }

        });

        // Spinner for the first load started further down; GetSellingBooks hides it when it
        // finishes.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Adding a book needs the user's position. With a known position the ISBN screen opens at
        // once; with GPS off this activity is registered with LivrocApp.app and the settings
        // dialog is shown; with GPS on but no position yet, only a message appears and nothing
        // else happens.
        selectbook.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(View v) {

                if (LivrocApp.My_lat != null && LivrocApp.My_lon != null) {
                    final Intent intent = new Intent();
                    intent.setClass(SoldAct.this, ISBNAct.class);
                    startActivityForResult(intent, RESELL);
                } else {
                    final LocationManager manager = (LocationManager) SoldAct.this.getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        LivrocApp.app.setListener(main);
                        buildAlertMessageNoGps();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(main);
                        builder.setMessage(R.string.GpsWontWork).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

            }

        });

        // First load. CurrentStatus already holds STATUS_SELLING from its initialiser, so the
        // result passes the tab check in onPostExecute.
        final GetSellingBooks get = new GetSellingBooks();
        get.execute();
        
        // 메세지 보내기 이벤트 적용
        final LinearLayout message = (LinearLayout) findViewById(R.id.button_msg);
        message.setOnClickListener(new OnClickListener() {

            @Override
			public void onClick(final View v) {
                // A logged-out user gets a warning whose OK button opens LoginAct; the return
                // keeps the message preview from opening as well.
                if (!LivrocApp.loggedIn) {
                    final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                    alertbox.setTitle(R.string.Warning);
                    alertbox.setMessage(R.string.NotLoggedIn);
                    alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {

                        @Override
						public void onClick(final DialogInterface arg0, final int arg1) {
                            final Intent intent = new Intent();
                            intent.setClass(SoldAct.this, LoginAct.class);
                            startActivity(intent);
                        }

                    });
                    alertbox.show();

                    return;
                }
                
				final Intent intent = new Intent();
				intent.setClass(SoldAct.this, PreviewMsgAct.class);
				startActivity(intent);
            }

        });

    }

    /**
     * Not cancellable, so the user must choose: Yes sets ForceRestarted before opening the
     * location settings, so onRestart knows the user is coming back from there; No just closes the
     * dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.GpsDisabledMust).setCancelable(false).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(final DialogInterface dialog, final int id) {
                // Must be set before startActivity, because onRestart on the way back reads it to
                // decide whether to check GPS again.
                SoldAct.ForceRestarted = true;
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The position and y offset are ignored: any selection only closes the sliding menu.
     */
    @Override
	public void onItemSelected(final int position, final float y) {
        menu.toggle();
    }

    // 바이트 배열을 비트맵으로 디코딩
    public static Bitmap decodeByteArray(final byte[] data) {
        // If a full-size decode runs out of memory, the bytes are decoded again with inSampleSize
        // 4, which keeps a quarter of the width and height. Example: a 2000x1600 image comes back
        // as 500x400, one sixteenth of the pixels.
        Bitmap b;
        try {
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (final OutOfMemoryError e) {
            // Bitmap 사이즈 줄임
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        return b;
    }

    /**
     * Holds the views of one row. Both row layouts share it, so the fields that a layout lacks
     * stay null, and getView tests MessageText and Delete to tell which layout it inflated.
     */
    private class ViewHolder {

        public TextView Title, Author, Publisher, Isbn, Price, PriceRight, Distance, Condition, Support;
        public ImageView Image, Delete;
        public ImageView Messagenum, MessageSub;
        public TextView MessageText;

    }

    /**
     * Only meaningful right after checkStorage, which isExternalStorageAvailableAndWriteable calls
     * on every query.
     */
    private boolean externalStorageAvailable;
    private boolean externalStorageWriteable;

    /**
     * True only when external storage is mounted read-write; DownloadImageAsync uses this to
     * decide between the disk cache and memory.
     */
    public boolean isExternalStorageAvailableAndWriteable() {
        checkStorage();
        return (externalStorageAvailable && externalStorageWriteable);
    }

    private void checkStorage() {
        // MEDIA_MOUNTED means readable and writable, MEDIA_MOUNTED_READ_ONLY means readable only,
        // and every other state means neither.
        final String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStorageWriteable = true;
            externalStorageAvailable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            externalStorageWriteable = false;
            externalStorageAvailable = false;
        }

    }

    // 이미지 Byte array 형태로 읽어오기
    public byte[] getByte(final String fileName) {

        // Reads a file back from the image cache, whose folder is built the same way
        // DownloadImageAsync builds it: external storage root + "/android/data/" + this class's
        // package name + "/Cache/".
        final Package pack = this.getClass().getPackage();
        final String packageName = pack.getName();

        final File SDCardRoot = Environment.getExternalStorageDirectory();

        final String path = SDCardRoot + "/android/data/" + packageName + "/Cache/";

        final File file = new File(path + fileName);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Copies the file in 2024-byte chunks until read reports end of stream; if a read fails,
        // the bytes gathered so far are returned.
        byte[] buffer = new byte[2024];
        final ByteArrayOutputStream temp = new ByteArrayOutputStream();

        try {
            int read1;
            while ((read1 = fin.read(buffer)) > 0) {
                temp.write(buffer, 0, read1);
            }
            fin.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return temp.toByteArray();

    }

    // 캐시 파일에서 비트맵 생성
    public Bitmap createImage(final String fileName) {
        // Reads a cached file with the same path and chunked copy as getByte, decodes it, and
        // closes the stream only after decoding, before returning the bitmap from
        // createScaledBitmap.
        final Package pack = this.getClass().getPackage();
        final String packageName = pack.getName();

        final String path = Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/";

        final File file = new File(path + fileName);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        final byte[] buffer = new byte[2024];
        final ByteArrayOutputStream temp = new ByteArrayOutputStream();

        try {
            int read1;
            while ((read1 = fin.read(buffer)) > 0) {
                temp.write(buffer, 0, read1);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        final byte[] temp_arr = temp.toByteArray();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        final Bitmap bmpSource = BitmapFactory.decodeByteArray(temp_arr, 0, temp_arr.length, options);

        final float w = bmpSource.getWidth();
        final float h = bmpSource.getHeight();

        float ratioMultiplier;

        final float bmapWidth = bmpSource.getWidth();
        final float bmapHeight = bmpSource.getHeight();

        final float wRatio = w / bmapWidth;
        final float hRatio = h / bmapHeight;

        if (hRatio < wRatio) {
            ratioMultiplier = hRatio;
        } else {
            ratioMultiplier = wRatio;
        }

        final int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
        final int newBmapHeight = (int) (bmapHeight * ratioMultiplier);

        try {
            fin.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return Bitmap.createScaledBitmap(bmpSource, newBmapWidth, newBmapHeight, false);
    }

    // 위치 설정 화면에서 돌아왔을 때 GPS 상태 확인
    @Override
    public void onRestart() {
        super.onRestart();
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS check runs only after a trip to the settings that buildAlertMessageNoGps
        // started. If GPS is still off, the same dialog is shown again and the flag stays true, so
        // the next return is checked as well.
        if (ForceRestarted) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            } else {
                ForceRestarted = false;
                // GPS is on now: the flag is cleared and a non-cancellable wait dialog is shown.
                // If nothing cancels it within 30000 ms, 30 seconds, the posted runnable closes
                // the dialog and shows the GpsWontWork message.
                dialog = new ProgressDialog(main);
                dialog.setCancelable(false);
                dialog.setMessage("");
                dialog.show();
                mhandler.postDelayed(gpsTimeout = new Runnable() {

                    @Override
                    public void run() {

                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (final Throwable e) {
                            // If dismissing fails, the dialog is made cancellable so the back key
                            // can still close it.
                            dialog.setCancelable(true);
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(main);
                        builder.setMessage(R.string.GpsWontWork).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }, 30000);
            }
            // LivrocApp.Refresh runs after any return from the settings, whether GPS ended up on
            // or off.
            LivrocApp.Refresh();

        }

        // Called on every restart, not only after the settings screen.
        MenuListFragment.restarted(this);
    }

    public void callIsbn() {
        // Removes the 30-second GPS timeout first, so its warning cannot appear after the ISBN
        // screen has opened, then closes the wait dialog and starts ISBNAct with the same request
        // code as the add-book button.
        mhandler.removeCallbacks(gpsTimeout);
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (final Throwable e) {
            dialog.setCancelable(true);
        }

        final Intent intent = new Intent();
        intent.setClass(SoldAct.this, ISBNAct.class);
        startActivityForResult(intent, RESELL);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every screen started from here reports back with RESELL, so this method alone decides
        // which tab to show afterwards.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESELL && resultCode == RESULT_OK) {
            // After an OK result the edit cycle is over: the old currentSellBook is cleared and
            // dropped, so the next row tap starts from a fresh object.
            if (currentSellBook != null) {
                currentSellBook.clear();
            }
            currentSellBook = null;
            // Each extra defaults to false when absent; when none is set, an OK result reloads
            // nothing.
            final boolean flagResell = data.getBooleanExtra("resell", false);
            final boolean flagSold = data.getBooleanExtra("sold", false);
            final boolean flagSearch = data.getBooleanExtra("search", false);
            final boolean flagPrenote = data.getBooleanExtra("prenote", false);
            final boolean flagBought = data.getBooleanExtra("bought", false);

            final ResizableImageView selectbook = (ResizableImageView) findViewById(R.id.selectbook);
            final RelativeLayout selectbookRelative = (RelativeLayout) findViewById(R.id.selectbookRelative);

            // The three flag blocks are independent ifs, so several can run in turn; the last one
            // decides the tab. Example: sold and prenote both true leave CurrentStatus at
            // STATUS_PRENOTED with the booked label orange, and the sold list, when it arrives, is
            // discarded by its tab check.
            if (flagSold || flagBought) {

                final ListView ListBook = (ListView) findViewById(R.id.ListBook);

                final TextView Selling = (TextView) findViewById(R.id.Selling);
                final TextView Prenote = (TextView) findViewById(R.id.Prenote);
                final TextView Bought = (TextView) findViewById(R.id.Bought);

                Selling.setTextColor(Color.BLACK);
                Prenote.setTextColor(Color.BLACK);
                Bought.setTextColor(Color.rgb(255, 110, 0));

                selectbook.setVisibility(View.GONE);
                selectbookRelative.setVisibility(View.GONE);

                ListBook.setAdapter(null);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                CurrentStatus = STATUS_SOLD;
                final GetSoldBooks get = new GetSoldBooks();
                get.execute();

            }

            // A resell or search result returns to the on-sale tab with the add-book button
            // visible again.
            if (flagResell || flagSearch) {

                final ListView ListBook = (ListView) findViewById(R.id.ListBook);

                final TextView Selling = (TextView) findViewById(R.id.Selling);
                final TextView Prenote = (TextView) findViewById(R.id.Prenote);
                final TextView Bought = (TextView) findViewById(R.id.Bought);

                Selling.setTextColor(Color.rgb(255, 110, 0));
                Prenote.setTextColor(Color.BLACK);
                Bought.setTextColor(Color.BLACK);

                ListBook.setAdapter(null);

                selectbook.setVisibility(View.VISIBLE);
                selectbookRelative.setVisibility(View.VISIBLE);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                CurrentStatus = STATUS_SELLING;
                final GetSellingBooks get = new GetSellingBooks();
                get.execute();

            }

            // A prenote result switches to the booked tab, hiding the add-book button.
            if (flagPrenote) {
                final ListView ListBook = (ListView) findViewById(R.id.ListBook);

                final TextView Selling = (TextView) findViewById(R.id.Selling);
                final TextView Prenote = (TextView) findViewById(R.id.Prenote);
                final TextView Bought = (TextView) findViewById(R.id.Bought);

                Selling.setTextColor(Color.BLACK);
                Prenote.setTextColor(Color.rgb(255, 110, 0));
                Bought.setTextColor(Color.BLACK);

                ListBook.setAdapter(null);

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                CurrentStatus = STATUS_PRENOTED;

                selectbook.setVisibility(View.GONE);
                selectbookRelative.setVisibility(View.GONE);

                final GetBookedBooks get = new GetBookedBooks();
                get.execute();
            }

        } else if (requestCode == RESELL) {

            // Any other result from a child, such as a cancel, reloads the tab that is already
            // selected; labels, button visibility and the spinner are left as they are.
            final ListView ListBook = (ListView) findViewById(R.id.ListBook);

            if (CurrentStatus == STATUS_PRENOTED) {
                ListBook.setAdapter(null);
                final GetBookedBooks get = new GetBookedBooks();
                get.execute();
            } else if (CurrentStatus == STATUS_SELLING) {
                ListBook.setAdapter(null);
                final GetSellingBooks get = new GetSellingBooks();
                get.execute();
            } else {
                ListBook.setAdapter(null);
                final GetSoldBooks get = new GetSoldBooks();
                get.execute();
            }
        }

    }

    /**
     * Binds a vector of Book to the list. The message flag picks the row layout: false for the
     * on-sale tab, with a delete button and a click that opens the edit flow; true for booked and
     * sold, with a message counter and a click that opens the book page.
     */
    private class BookAdapter extends BaseAdapter {

        /**
         * The activity always passes BookList here, so this is the same vector that getBookList
         * empties and refills.
         */
        private Vector<Book> book;
        Context context;
        boolean message;

        public BookAdapter(final Context context, final Vector<Book> c, final boolean m) {
            this.context = context;
            book = c;
            message = m;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v;
            ViewHolder holder = null;
            // 행 뷰는 재사용하지 않고 매번 새로 만든다
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (message) {
                v = inflater.inflate(R.layout.minibookrowmessage, null);
            } else {
                v = inflater.inflate(R.layout.minibookrow, null);
            }
            holder = new ViewHolder();
            holder.Title = (TextView) v.findViewById(R.id.title);
            holder.Author = (TextView) v.findViewById(R.id.authors);
            holder.Publisher = (TextView) v.findViewById(R.id.publisher);
            holder.Isbn = (TextView) v.findViewById(R.id.isbn);
            holder.Price = (TextView) v.findViewById(R.id.price);
            holder.PriceRight = (TextView) v.findViewById(R.id.priceorange);
            holder.Distance = (TextView) v.findViewById(R.id.distance);
            holder.Image = (ImageView) v.findViewById(R.id.bookimage);
            holder.Condition = (TextView) v.findViewById(R.id.condition);
            holder.Support = (TextView) v.findViewById(R.id.support);
            holder.Delete = (ImageView) v.findViewById(R.id.delete);
            holder.Messagenum = (ImageView) v.findViewById(R.id.messagenum);
            holder.MessageSub = (ImageView) v.findViewById(R.id.MessageSub);
            holder.MessageText = (TextView) v.findViewById(R.id.messagenumtext);
            final Book b = book.get(position);
            holder.Title.setText(b.Title);
            String auth = "";
            // Joins the authors with ", ": ["A", "B", "C"] gives "A, B, C", and an empty array
            // gives "".
            for (int i = 0; i < b.Author.length; i++) {

                auth += b.Author[i];
                if (i != b.Author.length - 1) {
                    auth += ", ";
                }
            }
            // Only the message layout has the counter text. Tapping the envelope stores this row's
            // Book in currentBook before the task starts, because the task reads its id in the
            // background.
            if (holder.MessageText != null) {
                holder.MessageText.setText("" + b.totalMessages);
                holder.MessageSub.setOnClickListener(new OnClickListener() {

                    @Override
					public void onClick(final View v) {
                        currentBook = b;
                        final GetGenericBookDetailForMsg g = new GetGenericBookDetailForMsg();
                        g.execute();
                    }
                });
            } else if (holder.Delete != null) {
                // Only the on-sale layout reaches this branch; its delete icon asks for
                // confirmation before anything is sent.
                holder.Delete.setOnClickListener(new OnClickListener() {

                    @Override
					public void onClick(final View v) {
                        final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                        alertbox.setTitle(R.string.Warning);
                        alertbox.setMessage(R.string.DeleteBook);
                        alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(final DialogInterface arg0, final int arg1) {

                                // The delete task starts before the wait dialog is created; this
                                // is still safe because onPostExecute, which dismisses dialog,
                                // cannot run until this click handler has returned on the UI
                                // thread.
                                final DeleteBook del = new DeleteBook();
                                del.execute(b.id);

                                dialog = new ProgressDialog(main);
                                dialog.setCancelable(false);
                                dialog.setMessage("");
                                dialog.show();

                            }

                        });

                        alertbox.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(final DialogInterface arg0, final int arg1) {

                            }

                        });

                        alertbox.show();
                    }

                });
            }
            holder.Author.setText(auth);
            // A missing or empty year shows just the publisher; otherwise, for example "2011 -
            // Publisher".
            if (b.releaseYear == null || b.releaseYear.equals("")) {
                holder.Publisher.setText(b.publisher);
            } else {
                holder.Publisher.setText(b.releaseYear + " - " + b.publisher);
            }

            String p = getResources().getString(R.string.ISBN);
            holder.Isbn.setText(p + " " + b.ISBN);
            p = getResources().getString(R.string.OriginalPrice);

            holder.Price.setText(p + " " + b.PriceStr);
            p = getResources().getString(R.string.MoneyValue);
            // The price is formatted with two decimals in the default locale, and the credit label
            // is singular only for exactly 1. Example: 12.5 with 3 credits gives "<MoneyValue>
            // 12.50 | 3 crediti"; 0 credits also gets "crediti".
            if (b.acceptCredits) {
                if (b.credits == 1) {
                    holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " credito");
                } else {
                    holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price) + " | " + b.credits + " crediti");
                }
            } else {
                holder.PriceRight.setText(p + " " + String.format("%.2f", b.Price));
            }

            holder.Distance.setText(b.address);

            final String date = getResources().getString(R.string.ReleaseDate);

            // The cover is loaded by Book.downloadImage into the row's image view.
            b.downloadImage(holder.Image);

            final String hour = getResources().getString(R.string.Hour);

            // State is used directly as an index into LivrocApp.Conditions, so it must lie within
            // that array.
            holder.Condition.setText(LivrocApp.Conditions[b.State]);

            // The support column reads Yes when digitalMedia is 0 and No for any other value.
            holder.Support.setText(b.digitalMedia == 0 ? R.string.Yes : R.string.No);

            if (message) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
					public void onClick(final View arg0) {

                        // The row is looked up in BookList by position at click time; since the
                        // adapter was built on BookList, this is the same Book as b.
                        currentBook = BookList.elementAt(position);

                        final GetGenericBookDetail g = new GetGenericBookDetail();
                        g.execute();

                    }
                });
            } else {
                v.setOnClickListener(new OnClickListener() {
                    @Override
					public void onClick(final View arg0) {
                        // An on-sale row reacts only after its bitmap is set; a tap before that
                        // does nothing. Otherwise the full record is fetched, behind a
                        // non-cancellable wait dialog that the image downloads or an error path
                        // later dismiss.
                        if (BookList.elementAt(position).bitmap != null) {

                            currentSellBook = BookList.elementAt(position);

                            final GetWholeBookDetail whole = new GetWholeBookDetail();
                            whole.execute(currentSellBook.id);

                            dialog = new ProgressDialog(main);
                            dialog.setCancelable(false);
                            dialog.setMessage("");
                            dialog.show();
                        }

                    }
                });
            }
            return v;
        }

        @Override
        public int getCount() {
            // The count follows the live vector, so it changes as soon as getBookList empties or
            // refills BookList.
            return book.size();
        }

        @Override
        public Object getItem(final int arg0) {
            return book.get(arg0);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }
    }

    /**
     * The parsed list for the current tab. getBookList clears and refills this one vector, and
     * every BookAdapter is given it.
     */
    Vector<Book> BookList = new Vector<Book>();

    /**
     * Downloads one photo of currentSellBook into BitmapArray[pos]; one task is started per URL by
     * GetWholeBookDetail, each with its own pos.
     */
    public class DownloadImageAsync extends AsyncTask<String, Void, Boolean> {
        /**
         * Index of this photo in ImageArray, BitmapArray and checkImage; it must be set before
         * execute.
         */
        int pos;

        @Override
        protected Boolean doInBackground(final String... params) {
            URL url;
            InputStream result = null;
            HttpURLConnection httpConn = null;
            try {
                url = new URL(params[0]);
                httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (final IOException e) {
                e.printStackTrace();
                // While online an IOException is not returned here, but result stays null, so the
                // next check returns false anyway.
                if (!LivrocApp.isOnline()) {
                    return false;
                }
            }
            if (result == null) {
                return false;
            }

            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Free space in MB: available blocks times block size, divided by 1048576. Example:
            // 2560 blocks of 4096 bytes is exactly 10 MB, which is not above 10 and therefore
            // takes the in-memory branch.
            final double mb = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / 1048576;
            final byte[] data;
            // Without writable storage or with 10 MB or less free, the photo is kept only in
            // memory; otherwise it is written to the cache folder and read back.
            if ((!isExternalStorageAvailableAndWriteable()) || (mb <= 10)) {
                try {

                    final ByteArrayOutputStream myOutput = new ByteArrayOutputStream();

                    final byte buffer[] = new byte[1024];
                    int length;
                    while ((length = result.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    data = myOutput.toByteArray();

                    currentSellBook.BitmapArray[pos] = data;

                } catch (final IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    httpConn.disconnect();
                }

            } else {

                final Package pack = getClass().getPackage();
                final String packageName = pack.getName();

                final File folder = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // The cache file name is the last piece LivrocApp.splitter returns for the URL
                // split on "/", so two URLs ending in the same piece share one cache file.
                final String[] splitted = LivrocApp.splitter(params[0], "/");

                final String name = splitted[splitted.length - 1];

                final File f = new File(Environment.getExternalStorageDirectory() + "/android/data/" + packageName + "/Cache/", name);
                // try-with-resources closes the file stream even when the copy fails.
                try (final OutputStream out = new FileOutputStream(f)) {
                    final byte buffer[] = new byte[1024];
                    int read;
                    while ((read = result.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    result.close();
                    out.flush();

                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (final IOException e) {
                    e.printStackTrace();
                    // a partly written file would be taken for the whole image from now on
                    f.delete();
                    return false;
                } finally {
                    httpConn.disconnect();
                }

                // The bytes come back through getByte, which rebuilds the same cache path.
                currentSellBook.BitmapArray[pos] = getByte(name);

            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Every task marks its slot when it finishes, success or not, so only the task that
            // finishes last sees all flags true. Example: with three photos finishing in the order
            // 2, 0, 1, only the task for photo 1 goes on.
            checkImage[pos] = true;
            boolean alltrue = true;
            for (int i = 0; i < checkImage.length; i++)
                if (checkImage[i] == false)
                    alltrue = false;
            if (alltrue) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Throwable e) {
                    dialog.setCancelable(true);
                }
                // the edit page shows every photo: one that failed to download leaves it unopened
                if (Arrays.asList(currentSellBook.BitmapArray).contains(null)) {
                    Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Intent intent = new Intent();
                intent.setClass(SoldAct.this, BookSellPageAct.class);
                // "update" tells BookSellPageAct it edits an existing book; its result returns
                // through RESELL like every other child screen.
                intent.putExtra("update", true);
                intent.putExtra("book", currentSellBook.getBundle());
                startActivityForResult(intent, RESELL);
            }

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetWholeBookDetail extends AsyncTask<String, Void, String> {

        int type = 0;

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                // The session token is added only when one is stored; without it the request is
                // sent with just the client type and version.
                url = new URL(
                        "https://www.usedtexts.example/rest/service/book/" + params[0] + "?clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    // Shows the no-connection warning through the handler; the cancel button just
                    // closes it.
                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    try {
                        // Parses the reply in a fixed order; any missing required field throws
                        // JSONException, skips all later fields and the swap into currentSellBook,
                        // and the check below then decides.
                        final JSONObject obj = new JSONObject(result);
                        double lat, lon;

                        final JSONObject info = obj.getJSONObject("info");
                        final JSONArray author = info.getJSONArray("author");

                        final JSONObject pricelist = info.getJSONObject("listPrice");
                        final Book b = new Book();

                        // verifyPages is required and copied as plain ints.
                        final JSONArray verifyPages = info.getJSONArray("verifyPages");
                        b.verifyPages = new int[verifyPages.length()];

                        for (int i = 0; i < verifyPages.length(); i++) {
                            b.verifyPages[i] = verifyPages.getInt(i);
                        }

                        JSONObject priceob;
                        final JSONArray advisedPrice = info.getJSONArray("advisedPrice");

                        if (!info.isNull("description")) {
                            b.description = info.getString("description");
                        }

                        // advisedPrice must have at least four entries; their prices fill
                        // usedPrice[0] to usedPrice[3] in reply order.
                        priceob = advisedPrice.getJSONObject(0);
                        b.usedPrice[0] = priceob.getDouble("price");
                        priceob = advisedPrice.getJSONObject(1);
                        b.usedPrice[1] = priceob.getDouble("price");
                        priceob = advisedPrice.getJSONObject(2);
                        b.usedPrice[2] = priceob.getDouble("price");
                        priceob = advisedPrice.getJSONObject(3);
                        b.usedPrice[3] = priceob.getDouble("price");

                        b.PriceStr = pricelist.getString("FormattedPrice");
                        b.Author = new String[author.length()];
                        for (int i = 0; i < author.length(); i++) {
                            b.Author[i] = author.getString(i);
                        }
                        b.Title = info.getString("title");
                        b.ISBN = info.getString("isbn");
                        b.id = obj.getString("id");

                        // acceptCredits, credits and category are optional; when absent, the Book
                        // keeps its defaults.
                        if (!obj.isNull("acceptCredits"))
                            b.acceptCredits = obj.getBoolean("acceptCredits");

                        if (!obj.isNull("credits"))
                            b.credits = obj.getInt("credits");

                        b.digitalMedia = obj.getInt("digitalMedia");

                        if (!obj.isNull("category"))
                            b.category = obj.getInt("category");

                        b.Price = obj.getDouble("price");
                        b.State = obj.getInt("state");

                        if (!obj.isNull("limit")) {
                            b.Limit = obj.getInt("limit");
                        }

                        b.Status = obj.getString("status");

                        b.buyerId = obj.getString("buyerId");

                        final JSONObject smallImage = info.getJSONObject("mediumImage");
                        b.image = smallImage.getString("URL");

                        // geoPoint is read only when the user's own position is known; otherwise
                        // distance is 0 and the field may be absent.
                        if (LivrocApp.My_lat != null && LivrocApp.My_lon != null) {
                            final JSONObject geoPoint = obj.getJSONObject("geoPoint");

                            lat = geoPoint.getDouble("latitude");
                            lon = geoPoint.getDouble("longitude");

                            b.lon = lon;
                            b.lat = lat;

                            final Location loc1 = new Location("");
                            loc1.setLatitude(lat);
                            loc1.setLongitude(lon);

                            final Location loc2 = new Location("");

                            loc2.setLatitude(LivrocApp.My_latD);
                            loc2.setLongitude(LivrocApp.My_lonD);

                            // distanceTo gives metres, so dividing by 1000 stores kilometres: 2500
                            // m becomes 2.5.
                            b.distance = loc1.distanceTo(loc2) / 1000;
                        } else {
                            b.distance = 0;
                        }
                        b.publisher = info.getString("publisher");

                        b.sellerId = obj.getString("sellerId");
                        if (!obj.isNull("address")) {
                            b.address = obj.getString("address");
                        }
                        b.buyerId = obj.getString("buyerId");
                        b.sellerRate = obj.getDouble("sellerRating");
                        b.buyerRating = obj.getDouble("buyerRating");

                        // The year is the last dash-separated part exactly four characters long:
                        // "2011-05-03" and "03-05-2011" both give "2011"; with no such part
                        // releaseYear stays unset.
                        final String res = info.getString("releaseDate");

                        if (!res.equals("")) {
                            final String[] arr = res.split("-");
                            for (int i = 0; i < arr.length; i++) {
                                if (arr[i].length() == 4) {
                                    b.releaseYear = arr[i];
                                }
                            }
                        }

                        b.sellerTotalRatings = obj.getInt("sellerTotalRatings");
                        b.buyerTotalRatings = obj.getInt("buyerTotalRatings");
                        b.totalMessages = obj.getInt("totalMessages");

                        // Keeps the cover bitmap already loaded for the row, since a fresh Book
                        // would otherwise have none, then puts the new Book in place of the row's.
                        b.bitmap = currentSellBook.bitmap;
                        currentSellBook = b;

                        if (!obj.isNull("limit")) {
                            currentSellBook.Limit = obj.getInt("limit");
                        }
                        currentSellBook.Status = obj.getString("status");
                        currentSellBook.sellerId = obj.getString("sellerId");
                        // Without urlImages, ImageArray stays unset, and the check below ends the
                        // flow with an error.
                        if (!obj.isNull("urlImages")) {
                            final JSONArray images = obj.getJSONArray("urlImages");
                            currentSellBook.ImageArray = new String[images.length()];
                            currentSellBook.BitmapArray = new byte[images.length()][];
                            for (int j = 0; j < images.length(); j++) {
                                currentSellBook.ImageArray[j] = images.getString(j);
                            }
                        }

                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            // the book could not be read (offline, a failing server, an unreadable reply): nothing to edit
            if (currentSellBook.ImageArray == null) {
                dialog.dismiss();
                if (!result.equals("Error")) {
                    Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // One false flag per URL, set before any download starts, so no finishing task sees a
            // half-built array.
            checkImage = new boolean[currentSellBook.ImageArray.length];
            for (int i = 0; i < checkImage.length; i++) {
                checkImage[i] = false;
            }
            // One task per photo, each tagged with its index, all writing into the shared
            // currentSellBook.
            for (int i = 0; i < checkImage.length; i++) {
                final DownloadImageAsync dl = new DownloadImageAsync();
                dl.pos = i;
                dl.execute(currentSellBook.ImageArray[i]);
            }
            // With zero photos no download task runs, so nothing would ever find all flags true;
            // the edit page is opened directly here instead.
            if (checkImage.length == 0) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Throwable e) {
                    dialog.setCancelable(true);
                }
                final Intent intent = new Intent();
                intent.setClass(SoldAct.this, BookSellPageAct.class);
                intent.putExtra("update", true);
                intent.putExtra("book", currentSellBook.getBundle());
                startActivityForResult(intent, RESELL);
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class DeleteBook extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                url = new URL(
                        "https://www.usedtexts.example/rest/service/deleteBook?" + "id=" + params[0] + "&clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The wait dialog goes first, whatever the outcome.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (final Throwable e) {
                dialog.setCancelable(true);
            }
            // Any body other than "Error" or "null" counts as success, and the on-sale tab is
            // reloaded with its spinner shown.
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    final ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
                    ListBook.setAdapter(null);

                    progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.VISIBLE);

                    CurrentStatus = STATUS_SELLING;
                    final GetSellingBooks get = new GetSellingBooks();
                    get.execute();

                }
            } else {
                Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetSellingBooks extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                // sellerId is the URL-encoded e-mail; the session token is always appended here,
                // even when it is empty.
                url = new URL("https://www.usedtexts.example/rest/service/myBooksAsSellerMobile?sellerId=" 
                		+ URLEncoder.encode(LivrocApp.My_Email, "UTF-8") + "&status=NEW&clientType=android&clientVersion=" 
                		+ LivrocApp.version + "&sessionToken=" + LivrocApp.My_Session);

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    // The tab changed while this ran, so the result is dropped; the return also
                    // skips hiding the spinner, which the current tab's own task hides.
                    if (CurrentStatus != STATUS_SELLING) {
                        return;
                    }
                    // getBookList refills the shared BookList; a new adapter with message=false
                    // gives on-sale rows their delete button and edit click.
                    getBookList(result);
                    if (main != null) {
                        final ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
                        if (ListBook != null)
                            ListBook.setAdapter(new BookAdapter(main, BookList, false));
                    }
                }

            } else {
                Toast.makeText(main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }
            // Reached by the error paths and by a bound result, so the spinner ends on every
            // outcome but the dropped one.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetGenericBookDetailForMsg extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                url = new URL(
                        "https://www.usedtexts.example/rest/service/book/" + currentBook.id + "?clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    try {
                        final JSONObject json = new JSONObject(result);
                        if (!json.isNull("limit")) {
                            currentBook.Limit = json.getInt("limit");
                        }

                        // A seller object is required: if it is missing, JSONException skips the
                        // remaining fields, and the message screen still opens below.
                        final JSONObject seller = json.getJSONObject("seller");
                        currentBook.SellerName = seller.getString("name");
                        currentBook.SellerUrlImage = seller.getString("urlImg");

                        if (!json.isNull("buyer")) {
                            final JSONObject buyer = json.getJSONObject("buyer");
                            currentBook.BuyerName = buyer.getString("name");
                            currentBook.BuyerUrlImage = buyer.getString("urlImg");
                        }

                        currentBook.Status = json.getString("status");
                        currentBook.sellerId = json.getString("sellerId");
                        if (!json.isNull("urlImages")) {
                            final JSONArray images = json.getJSONArray("urlImages");
                            currentBook.ImageArray = new String[images.length()];
                            currentBook.BitmapArray = new byte[images.length()][];
                            for (int j = 0; j < images.length(); j++) {
                                currentBook.ImageArray[j] = images.getString(j);
                            }
                        }

                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Opens the message screen on every outcome, after a connection warning or a parse
            // failure too, carrying the current tab in "Status".
            final Intent intent = new Intent();
            intent.putExtra("iAmSeller", true);
            intent.putExtra("Status", CurrentStatus);
            intent.putExtra("book", currentBook.getBundle());
            intent.setClass(SoldAct.this, PrivateMsgAct.class);
            startActivityForResult(intent, RESELL);

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetGenericBookDetail extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                url = new URL(
                        "https://www.usedtexts.example/rest/service/book/" + currentBook.id + "?clientType=android&clientVersion=" + LivrocApp.version + (LivrocApp.My_Session.equals("") ? "" : "&sessionToken=" + LivrocApp.My_Session));

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    try {
                        final JSONObject json = new JSONObject(result);
                        if (!json.isNull("limit")) {
                            currentBook.Limit = json.getInt("limit");
                        }

                        // Unlike the message variant, a missing seller leaves the seller fields
                        // unchanged and parsing continues.
                        if (!json.isNull("seller")) {
                            final JSONObject seller = json.getJSONObject("seller");
                            currentBook.SellerName = seller.getString("name");
                            currentBook.SellerUrlImage = seller.getString("urlImg");
                        }

                        if (!json.isNull("buyer")) {
                            final JSONObject buyer = json.getJSONObject("buyer");
                            currentBook.BuyerName = buyer.getString("name");
                            currentBook.BuyerUrlImage = buyer.getString("urlImg");
                        }

                        currentBook.Status = json.getString("status");
                        currentBook.sellerId = json.getString("sellerId");
                        if (!json.isNull("urlImages")) {
                            final JSONArray images = json.getJSONArray("urlImages");
                            currentBook.ImageArray = new String[images.length()];
                            currentBook.BitmapArray = new byte[images.length()][];
                            for (int j = 0; j < images.length(); j++) {
                                currentBook.ImageArray[j] = images.getString(j);
                            }
                        }

                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // As with the message variant, the book page opens whatever the fetch returned.
            final Intent intent = new Intent();
            intent.putExtra("fromsell", true);
            intent.putExtra("Status", CurrentStatus);
            intent.putExtra("book", currentBook.getBundle());
            intent.setClass(SoldAct.this, BookPageAct.class);
            startActivityForResult(intent, RESELL);

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetBookedBooks extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                url = new URL("https://www.usedtexts.example/rest/service/myBooksAsSellerMobile?sellerId=" + URLEncoder.encode(LivrocApp.My_Email, "UTF-8") + "&status=BOOKED&clientType=android&clientVersion=" + LivrocApp.version + "&sessionToken=" + LivrocApp.My_Session);
                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                result = httpConn.getInputStream();
            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {

                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {

                    // Dropped when another tab was chosen meanwhile; the spinner is left to that
                    // tab's task.
                    if (CurrentStatus != STATUS_PRENOTED) {
                        return;
                    }
                    // Booked rows are bound with message=true, so they show the message counter
                    // and open the book page on click.
                    getBookList(result);
                    if (main != null) {
                        final ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
                        if (ListBook != null)
                            ListBook.setAdapter(new BookAdapter(main, BookList, true));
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
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public class GetSoldBooks extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            URL url;
            String s = "";
            InputStream result = null;
            try {
                url = new URL("https://www.usedtexts.example/rest/service/myBooksAsSellerMobile?sellerId=" + URLEncoder.encode(LivrocApp.My_Email, "UTF-8") + "&status=SOLD&clientType=android&clientVersion=" + LivrocApp.version + "&sessionToken=" + LivrocApp.My_Session);

                final HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                result = httpConn.getInputStream();

            } catch (final MalformedURLException e1) {
                e1.printStackTrace();
                return "Error";
            } catch (final IOException e) {
                e.printStackTrace();
                if (!LivrocApp.isOnline()) {
                    return "Error";
                }
            }

            try {
                s = LivrocApp.convertStreamToStringFast(result);
                result.close();
            } catch (final Throwable e) {
                e.printStackTrace();
                s = "null";
            }

            return s;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!result.equals("null")) {
                if (result.equals("Error")) {

                    mhandler.post(new Runnable() {
                        @Override
						public void run() {

                            final AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
                            alertbox.setTitle(R.string.Warning);
                            alertbox.setMessage(R.string.NoConnection);
                            alertbox.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                @Override
								public void onClick(final DialogInterface arg0, final int arg1) {

                                }

                            });
                            alertbox.show();

                        }
                    });
                } else {
                    // Same stale check as the other tabs, against STATUS_SOLD.
                    if (CurrentStatus != STATUS_SOLD) {
                        return;
                    }

                    getBookList(result);
                    if (main != null) {
                        final ListView ListBook = (ListView) main.findViewById(R.id.ListBook);
                        if (ListBook != null)
                            ListBook.setAdapter(new BookAdapter(main, BookList, true));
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
        protected void onProgressUpdate(final Void... values) {

        }

    }

    public void getBookList(final String result) {
        // Replaces the contents of BookList with the books in a JSON array reply. If the reply is
        // not an array, the list stays empty; either way an empty list ends with a NoResult toast.
        try {

            // Each old Book is cleared before the vector is emptied, so the adapter bound to
            // BookList sees no rows until a new one is set.
            for (final Book b : BookList) {
                b.clear();
            }
            BookList.clear();

            final JSONArray json = new JSONArray(result);

            for (int i = 0; i < json.length(); i++) {
            // a book that lacks a field is left out, the others are still shown
            try {
		        JSONObject obj;

                obj = json.getJSONObject(i);

                final Book b = new Book();

				double lat, lon;

                // info, author, listPrice, title, isbn, id, digitalMedia, price, state, status,
                // buyerId, mediumImage, publisher, sellerId, the ratings, releaseDate and
                // totalMessages are required; a missing one drops just this book through the inner
                // catch.
                final JSONObject info = obj.getJSONObject("info");
                final JSONArray author = info.getJSONArray("author");

                final JSONObject pricelist = info.getJSONObject("listPrice");

                b.PriceStr = pricelist.getString("FormattedPrice");
                b.Author = new String[author.length()];

                for (int j = 0; j < author.length(); j++) {
                    b.Author[j] = author.getString(j);
                }
                b.Title = info.getString("title");
                b.ISBN = info.getString("isbn");

                if (!obj.isNull("acceptCredits"))
                    b.acceptCredits = obj.getBoolean("acceptCredits");

                if (!obj.isNull("credits"))
                    b.credits = obj.getInt("credits");

                b.id = obj.getString("id");
                b.digitalMedia = obj.getInt("digitalMedia");

                if (!obj.isNull("category"))
                    b.category = obj.getInt("category");

                b.Price = obj.getDouble("price");
                b.State = obj.getInt("state");

                if (!obj.isNull("limit")) {
                    b.Limit = obj.getInt("limit");
                }

                b.Status = obj.getString("status");

                b.buyerId = obj.getString("buyerId");

                final JSONObject smallImage = info.getJSONObject("mediumImage");
                b.image = smallImage.getString("URL");

                // geoPoint is required only when the user's position is known; the distance is in
                // kilometres, as in GetWholeBookDetail.
                if (LivrocApp.My_lat != null && LivrocApp.My_lon != null) {
                    final JSONObject geoPoint = obj.getJSONObject("geoPoint");

                    lat = geoPoint.getDouble("latitude");
                    lon = geoPoint.getDouble("longitude");

                    final Location loc1 = new Location("");
                    loc1.setLatitude(lat);
                    loc1.setLongitude(lon);

                    final Location loc2 = new Location("");

                    loc2.setLatitude(LivrocApp.My_latD);
                    loc2.setLongitude(LivrocApp.My_lonD);

                    b.distance = loc1.distanceTo(loc2) / 1000;
                } else {
                    b.distance = 0;
                }
                b.publisher = info.getString("publisher");

                b.sellerId = obj.getString("sellerId");
                if (!obj.isNull("address")) {
                    b.address = obj.getString("address");
                }

                b.buyerId = obj.getString("buyerId");
                b.sellerRate = obj.getDouble("sellerRating");
                b.buyerRating = obj.getDouble("buyerRating");

                // Same year extraction as GetWholeBookDetail: the last four-character part of the
                // dash-split date.
                final String res = info.getString("releaseDate");

                if (!res.equals("")) {
                    final String[] arr = res.split("-");
                    for (int j = 0; j < arr.length; j++) {
                        if (arr[j].length() == 4) {
                            b.releaseYear = arr[j];
                        }
                    }
                }
                b.sellerTotalRatings = obj.getInt("sellerTotalRatings");
                b.buyerTotalRatings = obj.getInt("buyerTotalRatings");
                b.totalMessages = obj.getInt("totalMessages");
                // A book is added only after every required field has been read, so a book that
                // fails halfway never appears in the list.
                BookList.add(b);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            }
        } catch (final JSONException e) {

            e.printStackTrace();

        }

        // Covers an empty reply, a reply that is not an array, and a reply whose every book failed
        // to parse.
        if (BookList.isEmpty()) {
            Toast t;
            t = Toast.makeText(main, R.string.NoResult, Toast.LENGTH_SHORT);
            t.show();
        }

    }

}
