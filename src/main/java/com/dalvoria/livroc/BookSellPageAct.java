package com.dalvoria.livroc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The sliding menu's item callback is implemented only to close the menu. Apart from the book,
 * which onSaveInstanceState keeps, every field below starts from its initial value each time the
 * activity is created.
 */
public class BookSellPageAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener
{
    /**
     * Name of the preferences file shared by onCreate, setImageUri and getImagePath; it keeps the
     * camera target path under the key imgPath.
     */
    public final static String PREFS_NAME = "MyPrefsFile";
    /**
     * Static handle to the most recently created instance, set first in onCreate; dialogs,
     * listeners and the static getOutputMediaFile use it as their Context.
     */
    static BookSellPageAct main;
    SlidingMenu menu;
    /**
     * Index in the thumbnail strip that the next photo result replaces; a value above 0 names a
     * page slot (page i sits at child i + 1 because the cover is child 0), while -1 means the
     * photo is inserted just before the trailing add tile.
     */
    int currentchild;
    /**
     * Progress dialog shown after a sell or save tap; the matching task's onPostExecute dismisses
     * it.
     */
    ProgressDialog dialog;
    Uri imageUri;
    /**
     * Absolute path of the file the camera writes into, set by setImageUri and read back through
     * getImagePath.
     */
    String imgPath;
    /**
     * Shown while any upload is running and hidden again when totalupload drops to zero.
     */
    ProgressBar progressBar;
    /**
     * Full-size bitmap of the photo being replaced; onActivityResult looks it up in uploadBitmap
     * to drop the old URL before the new upload starts.
     */
    Bitmap removedBitmap;
    SharedPreferences settings;
    /**
     * Number of UploadAsync tasks started and not yet finished; onActivityResult increments it and
     * each onPostExecute decrements it.
     */
    int totalupload;
    /**
     * True when editing an existing listing: the save button replaces sell and the listing's
     * stored photos are loaded into the strip.
     */
    boolean update = false;
    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    final int TAKE_PHOTO = 1000;
    final int GET_PHOTO = 1100;
    /**
     * True while the full-screen photo overlay is visible, so back closes the overlay instead of
     * the activity.
     */
    boolean isFullImage = false;
    /**
     * Becomes true once the user saves a typed price; after that a condition change no longer
     * overwrites the price with the suggested used price.
     */
    boolean pricewritten = false;
    /**
     * Sent as the acceptCredits query value by both SellAsync and SaveAsync.
     */
    boolean credit_accepted = false;
    boolean show_popup = false;
    /**
     * Position in UploadedImageUrl where the next uploaded URL is inserted, or -1 to append; it is
     * copied into UploadAsync.subs when the upload starts.
     */
    int SubistituteImage = -1;
    /**
     * Condition code 0 to 3, used to index usedPrice and sent as the state parameter; starts at 1,
     * which is Used.
     */
    int sellcondition = 1;
    /**
     * Digital support code: 0 included, 1 not included, following the support dialog's item order;
     * CheckAll refuses negative values.
     */
    int digital = 1;
    /**
     * Category code: 1 free time, 0 instruction.
     */
    int categoryint = 0;
    /**
     * Price sent to the server; CheckAll requires it to be above zero.
     */
    float CurrentPrice = 0;
    Handler mhandler = new Handler();
    /**
     * Ordered URLs of the uploaded photos; CheckAll's listeners join them with commas into the
     * urlImages parameter.
     */
    Vector<String> UploadedImageUrl = new Vector<String>();
    /**
     * One entry per upload started, indexed by UploadAsync.index; false until that task's
     * onPostExecute runs, and any false entry keeps the buttons disabled.
     */
    Vector<Boolean> uploadqueue = new Vector<Boolean>();
    /**
     * Pending tokens "Check_n" for page slots that still lack a photo, where n is the slot's child
     * index in the strip; a non-empty list blocks selling.
     */
    Vector<String> checkphoto = new Vector<String>();
    /**
     * Maps each photo's full-size bitmap to its uploaded URL, so delete and replace actions can
     * find which URL to remove.
     */
    HashMap<Bitmap, String> uploadBitmap = new HashMap<Bitmap, String>();
    Book currentSellBook = null;

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // The hardware menu key opens or closes the sliding menu and is consumed; other keys fall
        // through to the default handling, so back still reaches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            menu.toggle();
            return true;
        }
        else
        {
            return super.onKeyDown (keyCode, event);
        }
    }

    @Override
    public void onBackPressed ()
    {
        // Back first closes a full-screen photo opened from a thumbnail menu; only when no overlay
        // is showing does it leave the activity.
        if (isFullImage)
        {
            ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
            fullImage.setVisibility (View.INVISIBLE);
            isFullImage = false;
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // main has to be set before any listener or dialog below runs, since they all use it as
        // their Context.
        main = this;
        settings = getSharedPreferences (PREFS_NAME, 0);
        setContentView (R.layout.bookpagesell);

        // configure the SlidingMenu
        menu = new SlidingMenu (this);
        menu.setMode (SlidingMenu.LEFT);
        menu.setTouchModeAbove (SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidthRes (R.dimen.shadow_width);
        menu.setShadowDrawable (R.drawable.shadow);
        // Screen width in pixels is compared with the menu's own width, titles_size plus
        // slidingmenu_offset, to size the content strip that stays visible beside the open menu.
        int mWidth = getWindowManager().getDefaultDisplay().getWidth();
        int w = (int) main.getResources().getDimension (R.dimen.titles_size);
        int mw = (int) main.getResources().getDimension (R.dimen.slidingmenu_offset);

        // If the menu fits, the content keeps the leftover width, making the menu exactly w + mw
        // wide; e.g. a 1080 px screen with w 600 and mw 100 gives an offset of 380. Narrower
        // screens use the fixed offset dimension.
        if (w + mw < mWidth)
        {
            menu.setBehindOffset (mWidth - w - mw);
        }
        else
        {
            menu.setBehindOffsetRes (R.dimen.slidingmenu_offset);
        }

        menu.setFadeDegree (0.35f);
        menu.attachToActivity (this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu (R.layout.menu);

        // Tapping the credit message opens CreditAct on top of this screen without finishing it.
        findViewById (R.id.credit_msg).setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = new Intent();
                intent.setClass (main, CreditAct.class);
                startActivity (intent);
            }
        });

        // The credit balance is filled in only for a logged-in user; otherwise the label keeps its
        // layout text.
        if (LivrocApp.loggedIn)
        {
            ((TextView) findViewById (R.id.tv_user_credits)).setText (String.valueOf (LivrocApp.My_Credit));
        }

        // Receive the book passed by the calling activity
        Bundle b = getIntent().getBundleExtra ("book");

        // The book normally arrives in the intent's "book" bundle; onCreate dereferences
        // currentSellBook below without a null check, so this bundle or the saved state must
        // supply it.
        if (b != null)
        {
            this.currentSellBook = Book.createFromBundle (b);
        }

        // After recreation the saved copy replaces the intent copy, so the book survives, while
        // photos, typed price and upload progress start over from their defaults.
        if (savedInstanceState != null)
        {
            // Unpack the book data
            currentSellBook = (Book.createFromBundle (savedInstanceState.getBundle ("book")));
        }

        // Detect a click on the menu elements

        final TextView MainIcon = (TextView) findViewById (R.id.MainIcon);
        // The logo returns to LivrocAct; CLEAR_TOP with SINGLE_TOP reuses a running LivrocAct and
        // finishes the activities above it, this one included.
        MainIcon.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = new Intent (main, LivrocAct.class);
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main.startActivity (intent);
            }
        });

        final LinearLayout back = (LinearLayout) findViewById (R.id.Back);
        // The back arrow finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        back.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                finish();
            }
        });

        final TextView Search = (TextView) findViewById (R.id.Search);
        final TextView Prenote = (TextView) findViewById (R.id.Prenote);
        final TextView Bought = (TextView) findViewById (R.id.Bought);

        // Search, Prenote and Bought do not navigate here: each puts a boolean extra on this
        // activity's own intent, returns it with RESULT_OK and finishes, leaving the caller to act
        // on the flag.
        Search.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = main.getIntent();
                intent.putExtra ("search", true);
                main.setResult (Activity.RESULT_OK, intent);
                finish();
            }
        });

        Prenote.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = main.getIntent();
                intent.putExtra ("prenote", true);
                main.setResult (Activity.RESULT_OK, intent);
                finish();
            }
        });

        Bought.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = main.getIntent();
                intent.putExtra ("bought", true);
                main.setResult (Activity.RESULT_OK, intent);
                finish();
            }
        });

        // The sale position defaults to the user's current position; update mode replaces it with
        // the listing's stored position, and the map dialog reads these shared values when it
        // opens.
        LivrocApp.Sell_Lat = LivrocApp.My_latD;
        LivrocApp.Sell_Lng = LivrocApp.My_lonD;

        final TextView Title = (TextView) findViewById (R.id.title);
        final TextView Author = (TextView) findViewById (R.id.authors);
        final TextView Publisher = (TextView) findViewById (R.id.publisher);
        final TextView Isbn = (TextView) findViewById (R.id.isbn);
        final TextView Price = (TextView) findViewById (R.id.price);
        final TextView Originalprice = (TextView) findViewById (R.id.originalprice);
        final TextView support = (TextView) findViewById (R.id.support);
        final TextView Distance = (TextView) findViewById (R.id.position);
        final TextView Condition = (TextView) findViewById (R.id.condition);
        final TextView category = (TextView) findViewById (R.id.category);
        // Matches the default digital = 1, which is "not included" in the support dialog's order.
        support.setText (R.string.NotIncludedShort);
        final String on = getResources().getString (R.string.On);

        Title.setText (this.currentSellBook.Title);
        String auth = "";

        // Authors are joined with ", " and no trailing separator: {"A", "B", "C"} gives "A, B, C",
        // one author stays as is and an empty array gives an empty string.
        for (int i = 0; i < this.currentSellBook.Author.length; i++)
        {
            auth += this.currentSellBook.Author[i];

            if (i != this.currentSellBook.Author.length - 1)
            {
                auth += ", ";
            }
        }

        // Tapping the price opens a numeric input dialog; saving a value makes the typed price win
        // over suggested prices from then on.
        Price.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                final EditText input = new EditText (main);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,
                                                                              LinearLayout.LayoutParams.FILL_PARENT);
                input.setLayoutParams (lp);
                // Numeric keyboard with a decimal flag; a comma separator that still gets typed is
                // handled on save.
                input.setInputType (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                alertDialogBuilder.setView (input);
                alertDialogBuilder.setTitle (R.string.MoneyType);
                alertDialogBuilder.setCancelable (true).setPositiveButton (R.string.Save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        final TextView Price = (TextView) findViewById (R.id.price);
                        // A comma decimal separator becomes a dot so that "12,50" parses as 12.5.
                        String str = input.getText().toString().replace (",", ".");
                        float mon = 0;

                        // Empty or unparsable input leaves mon at 0; the price still counts as
                        // written, and CheckAll then keeps the buttons disabled because the price
                        // is not positive.
                        try
                        {
                            mon = Float.parseFloat (str);
                        }
                        catch (Throwable e)
                        {
                        }

                        pricewritten = true;
                        // Shown with two decimals in the default locale, e.g. 12.5 shows as 12.50
                        // (or 12,50 in a comma locale), while CurrentPrice keeps the raw float.
                        Price.setText (String.format ("%.2f", mon));
                        CurrentPrice = mon;
                        // Buttons are re-evaluated with the new price before the dialog closes and
                        // the credits label is refreshed.
                        CheckAll();
                        dialog.cancel();
                        setTextViewCredits (CurrentPrice);
                    }
                }).setNegativeButton (R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // Checkbox Credit Toggle Click
        findViewById (R.id.cb_credit).setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The checkbox has already toggled when the click arrives, so isChecked gives the
                // new state; checking sets credit_accepted and shows an informational dialog whose
                // Ok button only closes it.
                if (((CheckBox) findViewById (R.id.cb_credit)).isChecked())
                {
                    credit_accepted = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder (main);
                    builder.setMessage (getResources().getString (R.string.Credit_alert_dialog))
                        .setCancelable (false).setPositiveButton ("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick (final DialogInterface dialog, final int id)
                        {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    System.out.println ("Un-Checked");
                    // Unchecking only clears the flag; no dialog is shown.
                    credit_accepted = false;
                }
            }
        });

        Condition.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The item order defines the condition codes: 0 New, 1 Used, 2 UsedPlus, 3
                // TooMuchUsed, which also index usedPrice and are sent as the state parameter.
                String MenuItems[] =
                {
                    main.getResources().getString (R.string.New), main.getResources().getString (R.string.Used),
                    main.getResources().getString (R.string.UsedPlus), main.getResources().getString (R.string.TooMuchUsed)
                };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                alertDialogBuilder.setTitle (R.string.BookCondition);
                // The current condition is preselected; tapping an item applies it at once and
                // closes the dialog without a confirm step.
                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, sellcondition,
                                                                              new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int pos)
                    {
                        final TextView Condition = (TextView) findViewById (R.id.condition);
                        final TextView Price = (TextView) findViewById (R.id.price);

                        // Each branch sets the label and sellcondition to the tapped position; the
                        // list has four items, so positions stay within 0 to 3.
                        if (pos == 0)
                        {
                            Condition.setText (R.string.New);
                            sellcondition = 0;

                            // Until a price has been typed, each condition choice replaces the
                            // price with the book's suggested used price for it, e.g. choosing
                            // UsedPlus sets CurrentPrice to usedPrice[2]; after pricewritten is
                            // set the typed price stays.
                            if (!pricewritten)
                            {
                                CurrentPrice = (float) currentSellBook.usedPrice[sellcondition];
                                Price.setText (String.format ("%.2f", currentSellBook.usedPrice[sellcondition]));
                                setTextViewCredits (((float) currentSellBook.usedPrice[sellcondition]));
                            }
                        }
                        else if (pos == 1)
                        {
                            Condition.setText (R.string.Used);
                            sellcondition = 1;

                            if (!pricewritten)
                            {
                                CurrentPrice = (float) currentSellBook.usedPrice[sellcondition];
                                Price.setText (String.format ("%.2f", currentSellBook.usedPrice[sellcondition]));
                                setTextViewCredits (((float) currentSellBook.usedPrice[sellcondition]));
                            }
                        }
                        else if (pos == 2)
                        {
                            Condition.setText (R.string.UsedPlus);
                            sellcondition = 2;

                            if (!pricewritten)
                            {
                                CurrentPrice = (float) currentSellBook.usedPrice[sellcondition];
                                Price.setText (String.format ("%.2f", currentSellBook.usedPrice[sellcondition]));
                                setTextViewCredits (((float) currentSellBook.usedPrice[sellcondition]));
                            }
                        }
                        else if (pos == 3)
                        {
                            Condition.setText (R.string.TooMuchUsed);
                            sellcondition = 3;

                            if (!pricewritten)
                            {
                                CurrentPrice = (float) currentSellBook.usedPrice[sellcondition];
                                Price.setText (String.format ("%.2f", currentSellBook.usedPrice[sellcondition]));
                                setTextViewCredits (((float) currentSellBook.usedPrice[sellcondition]));
                            }
                        }

                        dialog.cancel();
                    }
                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // Category code 1 shows free time and any other value shows instruction, matching the
        // dialog's item order below.
        this.categoryint = this.currentSellBook.category;

        category.setText ((categoryint == 1) ? R.string.FreeTime : R.string.Instruction);

        category.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                String MenuItems[] = { main.getResources().getString (R.string.Instruction),
                                       main.getResources().getString (R.string.FreeTime)
                };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                alertDialogBuilder.setTitle (R.string.Category);
                // A negative code preselects the first item, Instruction, so the dialog never gets
                // a negative index.
                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, (categoryint >= 0) ? categoryint : 0,
                                                                              new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int pos)
                    {
                        final TextView category = (TextView) findViewById (R.id.category);

                        // Position 1 stores code 1 and position 0 stores code 0; CheckAll does not
                        // look at the category, so its call here only re-applies the other checks.
                        if (pos == 1)
                        {
                            category.setText (R.string.FreeTime);
                            categoryint = 1;
                            CheckAll();
                        }
                        else if (pos == 0)
                        {
                            category.setText (R.string.Instruction);
                            CheckAll();
                            categoryint = 0;
                        }

                        dialog.cancel();
                    }
                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        support.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                String MenuItems[] =
                {
                    main.getResources().getString (R.string.Included), main.getResources().getString (R.string.NotIncluded)
                };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                alertDialogBuilder.setTitle (R.string.DigitalSupportDialogTitle);
                // Support follows the same pattern: position 0 is included (code 0), position 1
                // not included (code 1), and a negative code preselects the first item.
                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, (digital >= 0) ? digital : 0,
                                                                              new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int pos)
                    {
                        final TextView support = (TextView) findViewById (R.id.support);

                        if (pos == 0)
                        {
                            support.setText (R.string.IncludedShort);
                            digital = 0;
                            CheckAll();
                        }
                        else if (pos == 1)
                        {
                            support.setText (R.string.NotIncludedShort);
                            CheckAll();
                            digital = 1;
                        }

                        dialog.cancel();
                    }
                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        Author.setText (auth);

        // The release year prefixes the publisher as "<year> - <publisher>" only when it is
        // present and non-empty; otherwise only the publisher is shown.
        if ((this.currentSellBook.releaseYear != null) && !this.currentSellBook.releaseYear.equals (""))
        {
            Publisher.setText (this.currentSellBook.releaseYear + " - " + this.currentSellBook.publisher);
        }
        else
        {
            Publisher.setText (this.currentSellBook.publisher);
        }

        String p = getResources().getString (R.string.ISBN);
        Isbn.setText (p + " " + this.currentSellBook.ISBN);
        p = getResources().getString (R.string.OriginalPrice);
        Originalprice.setText (p + " " + this.currentSellBook.PriceStr);
        // The starting price is the suggested used price for the default condition 1 (Used), read
        // before update mode loads the listing's own condition; for an update it is then replaced
        // by the listed price.
        this.CurrentPrice = (float) this.currentSellBook.usedPrice[this.sellcondition];
        this.update = getIntent().getBooleanExtra ("update", false);

        if (update)
        {
            CurrentPrice = (float) this.currentSellBook.Price;
        }

        Price.setText (String.format ("%.2f", this.CurrentPrice));

        // Checkbox handling
        if (currentSellBook.acceptCredits)
        {
            ((CheckBox) findViewById (R.id.cb_credit)).setChecked (true);
            credit_accepted = true;
        }
        else
        {
            ((CheckBox) findViewById (R.id.cb_credit)).setChecked (false);
            credit_accepted = false;
        }

        setTextViewCredits (CurrentPrice);

        // The strip is rebuilt from scratch: the cover becomes child 0, so verification page i
        // sits at child i + 1, and a trailing add-photo tile is appended after all other slots.
        LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
        imagescroller.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
        final ImageView im = setProductImageInView (layoutInflater, imagescroller);
        im.setImageBitmap (Book.createImage (this.currentSellBook.bitmap));

        // Update mode swaps sell for save and loads the listing's condition, category, digital
        // flag, position and already uploaded photos.
        if (update)
        {
            LinearLayout save = (LinearLayout) findViewById (R.id.save);
            save.setVisibility (View.VISIBLE);
            LinearLayout sell = (LinearLayout) findViewById (R.id.sell);
            sell.setVisibility (View.GONE);

            this.sellcondition = this.currentSellBook.State;
            this.categoryint = this.currentSellBook.category;
            this.digital = this.currentSellBook.digitalMedia;

            final TextView Support = (TextView) findViewById (R.id.support);
            // Conditions is indexed by the stored State, so State must lie within that array.
            Condition.setText (LivrocApp.Conditions[currentSellBook.State]);
            // Digital code 0 is shown as Yes and any other value as No.
            Support.setText ((this.currentSellBook.digitalMedia == 0) ? R.string.Yes : R.string.No);

            LivrocApp.Sell_Lat = this.currentSellBook.lat;
            LivrocApp.Sell_Lng = this.currentSellBook.lon;
            // The URL list is rebuilt below from ImageArray in order, so its order follows the
            // thumbnails.
            this.UploadedImageUrl.clear();
            int currentImage = 0;

            // Stored photos are matched to verification pages by position: page i takes
            // ImageArray[i] when there is one; otherwise it gets an empty tile and a pending
            // Check_ token.
            for (int i = 0; i < this.currentSellBook.verifyPages.length; i++)
            {
                final int child = i;

                // No stored image for this page: the slot becomes an add tile and the listing
                // cannot be submitted until the page is photographed.
                if (i > this.currentSellBook.ImageArray.length - 1)
                {
                    RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null, false);
                    rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                    rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                    TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                    final int pagen = this.currentSellBook.verifyPages[i];
                    // The token number equals the slot's child index (page i gives Check_(i + 1)),
                    // which is what onActivityResult removes when a photo arrives for that
                    // currentchild.
                    this.checkphoto.add ("Check_" + (i + 1));

                    String pa = getResources().getString (R.string.Page);
                    pag.setText (pa + " " + this.currentSellBook.verifyPages[i]);

                    imagescroller.addView (rlt);

                    rlt.setOnClickListener (new OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            String n = getResources().getString (R.string.GetNewPhoto);
                            String c = getResources().getString (R.string.GetOldPhoto);
                            String pp = getResources().getString (R.string.PlusPage);
                            String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen };
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                            alertDialogBuilder.setTitle (R.string.HandleImg);
                            alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                          new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int pos)
                                {
                                    if (pos == 0)
                                    {
                                        // currentchild points at this tile's view index, so
                                        // onActivityResult removes the tile and its Check_ token
                                        // and puts the new thumbnail in its place.
                                        currentchild = child + 1;
                                        Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                        // setImageUri creates an empty target file and records its
                                        // path in imgPath and the preferences; the camera writes
                                        // the full-size photo there and the TAKE_PHOTO branch
                                        // reads it back through getImagePath.
                                        intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                        startActivityForResult (intent, TAKE_PHOTO);
                                    }
                                    else if (pos == 1)
                                    {
                                        currentchild = child + 1;
                                        // A gallery pick returns a content URI in the result data,
                                        // which the GET_PHOTO branch resolves to a file path with
                                        // getAbsolutePath.
                                        Intent i = new Intent (Intent.ACTION_PICK,
                                                               android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        main.startActivityForResult (i, GET_PHOTO);
                                    }
                                    dialog.cancel();
                                }
                            }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
                else
                {
                    // An existing photo is decoded from the book's stored data and registered in
                    // both the URL list and the bitmap map, so deleting or replacing it later
                    // finds its URL.
                    Bitmap bit = Book.createImage (this.currentSellBook.BitmapArray[i]);
                    this.UploadedImageUrl.add (this.currentSellBook.ImageArray[i]);
                    this.uploadBitmap.put (bit, this.currentSellBook.ImageArray[i]);

                    final ImageView image = setProductImageInView (layoutInflater, imagescroller);
                    image.setImageBitmap (bit);
                    final int pagen = this.currentSellBook.verifyPages[i];
                    // The page number travels in the view tag and is read back by the click
                    // handler for the menu text.
                    image.setTag (pagen);

                    image.setOnClickListener (new OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            String n = getResources().getString (R.string.GetNewPhoto);
                            String c = getResources().getString (R.string.GetOldPhoto);
                            String f = getResources().getString (R.string.FullScreen);
                            String d = getResources().getString (R.string.DeleteThisImage);
                            String ca = getResources().getString (R.string.Cancel);
                            String pp = getResources().getString (R.string.PlusPage);
                            final int pagen = (Integer) v.getTag();
                            // Five items: new photo, gallery photo, full screen, delete and
                            // cancel; cancel falls to the final else and only closes the dialog.
                            String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen, f, d, ca };
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                            alertDialogBuilder.setTitle (R.string.HandleImg);
                            alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                          new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int pos)
                                {
                                    if (pos == 0)
                                    {
                                        // Replacing sets removedBitmap so onActivityResult drops
                                        // the old URL, SubistituteImage = child so the new URL
                                        // takes the old one's list position, and currentchild =
                                        // child + 1 so the new thumbnail replaces this view.
                                        removedBitmap = bit;
                                        SubistituteImage = child;
                                        currentchild = child + 1;
                                        Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                        startActivityForResult (intent, TAKE_PHOTO);
                                    }
                                    else if (pos == 1)
                                    {
                                        removedBitmap = bit;
                                        SubistituteImage = child;
                                        currentchild = child + 1;
                                        Intent i = new Intent (Intent.ACTION_PICK,
                                                               android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        main.startActivityForResult (i, GET_PHOTO);
                                    }
                                    else if (pos == 2)
                                    {
                                        ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                        fullImage.setOnClickListener (new OnClickListener()
                                        {
                                            @Override
                                            public void onClick (View v)
                                            {
                                                v.setVisibility (View.INVISIBLE);
                                                isFullImage = false;
                                            }
                                        });
                                        // Full screen decodes the book's stored image at this
                                        // index again instead of reusing the thumbnail bitmap.
                                        fullImage.setImageBitmap (Book.createImage (currentSellBook.BitmapArray[child]));
                                        fullImage.setVisibility (View.VISIBLE);
                                        isFullImage = true;
                                    }
                                    else if (pos == 3)
                                    {
                                        // Delete drops the URL from both structures, puts an empty
                                        // page tile back at this view index and re-adds the Check_
                                        // token, so the buttons stay disabled until the page is
                                        // photographed again.
                                        String key = uploadBitmap.get (bit);
                                        UploadedImageUrl.remove (key);
                                        uploadBitmap.remove (bit);
                                        LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                        RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null, false);
                                        rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                        rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                        TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                        checkphoto.add ("Check_" + (child + 1));
                                        String pa = getResources().getString (R.string.Page);
                                        pag.setText (pa + " " + pagen);

                                        // Removing and inserting at the same index keeps the strip
                                        // order: cover, pages in order, extras, trailing tile.
                                        imagescroller.removeViewAt (child + 1);
                                        imagescroller.addView (rlt, child + 1);
                                        CheckAll();

                                        rlt.setOnClickListener (new OnClickListener()
                                        {
                                            @Override
                                            public void onClick (View v)
                                            {
                                                String n = getResources().getString (R.string.GetNewPhoto);
                                                String c = getResources().getString (R.string.GetOldPhoto);
                                                String pp = getResources().getString (R.string.PlusPage);
                                                String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen };
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                alertDialogBuilder.setTitle (R.string.HandleImg);
                                                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                              new DialogInterface.
                                                                                                                  OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int pos)
                                                    {
                                                        if (pos == 0)
                                                        {
                                                            // A tile that took the place of a deleted photo
                                                            // behaves like a fresh page tile: the next result
                                                            // goes into view child + 1.
                                                            currentchild = child + 1;
                                                            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                            intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                            startActivityForResult (intent, TAKE_PHOTO);
                                                        }
                                                        else if (pos == 1)
                                                        {
                                                            currentchild = child + 1;
                                                            Intent i = new Intent (Intent.ACTION_PICK,
                                                                                   android.provider.MediaStore.Images.Media.
                                                                                       EXTERNAL_CONTENT_URI);
                                                            main.startActivityForResult (i, GET_PHOTO);
                                                        }
                                                        dialog.cancel();
                                                    }
                                                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        dialog.cancel();
                                    }
                                    dialog.cancel();
                                }
                            }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }

                // Counts the pages walked; after the loop it equals verifyPages.length, so the
                // next loop starts at the first stored image that has no verification page.
                currentImage++;
            }

            // Stored images beyond the page count are extra photos, shown after the page slots and
            // without a page number.
            if (currentImage < this.currentSellBook.ImageArray.length)
            {
                for (int i = currentImage; i < this.currentSellBook.ImageArray.length; i++)
                {
                    Bitmap bit = Book.createImage (this.currentSellBook.BitmapArray[i]);
                    this.UploadedImageUrl.add (this.currentSellBook.ImageArray[i]);
                    this.uploadBitmap.put (bit, this.currentSellBook.ImageArray[i]);

                    final ImageView image = setProductImageInView (layoutInflater, imagescroller);
                    image.setImageBitmap (bit);
                    // Extra image i sits at view child i + 1, after the cover.
                    final int child = i;

                    image.setOnClickListener (new OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            String n = getResources().getString (R.string.GetNewPhoto);
                            String c = getResources().getString (R.string.GetOldPhoto);
                            String f = getResources().getString (R.string.FullScreen);
                            String d = getResources().getString (R.string.DeleteThisImage);
                            String ca = getResources().getString (R.string.Cancel);
                            getResources().getString (R.string.PlusPage);
                            String MenuItems[] = { n, c, f, d, ca };
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                            alertDialogBuilder.setTitle (R.string.HandleImg);
                            alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                          new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int pos)
                                {
                                    if (pos == 0)
                                    {
                                        // For an extra photo, currentchild = -1 and
                                        // SubistituteImage = -1: the old URL is still dropped
                                        // through removedBitmap, the new URL is appended to the
                                        // list and the new thumbnail is inserted just before the
                                        // trailing add tile.
                                        currentchild = -1;
                                        SubistituteImage = -1;
                                        removedBitmap = bit;
                                        Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                        startActivityForResult (intent, TAKE_PHOTO);
                                    }
                                    else if (pos == 1)
                                    {
                                        currentchild = -1;
                                        SubistituteImage = -1;
                                        removedBitmap = bit;
                                        Intent i = new Intent (Intent.ACTION_PICK,
                                                               android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        main.startActivityForResult (i, GET_PHOTO);
                                    }
                                    else if (pos == 2)
                                    {
                                        ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                        fullImage.setOnClickListener (new OnClickListener()
                                        {
                                            @Override
                                            public void onClick (View v)
                                            {
                                                v.setVisibility (View.INVISIBLE);
                                                isFullImage = false;
                                            }
                                        });
                                        // Full screen reads the stored image by the same index i
                                        // used to build this thumbnail.
                                        fullImage.setImageBitmap (Book.createImage (currentSellBook.BitmapArray[child]));
                                        fullImage.setVisibility (View.VISIBLE);
                                        isFullImage = true;
                                    }
                                    else if (pos == 3)
                                    {
                                        // Deleting an extra turns its view into an add tile
                                        // without a page label and then removes the last child,
                                        // the previous trailing tile, so the strip ends in one add
                                        // tile; no Check_ token is added because extras are
                                        // optional.
                                        String key = uploadBitmap.get (bit);
                                        UploadedImageUrl.remove (key);
                                        uploadBitmap.remove (bit);
                                        LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                        RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null, false);
                                        rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                        rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                        TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                        pag.setText ("");

                                        imagescroller.removeViewAt (child + 1);
                                        imagescroller.addView (rlt, child + 1);
                                        imagescroller.removeViewAt (imagescroller.getChildCount() - 1);

                                        rlt.setOnClickListener (new OnClickListener()
                                        {
                                            @Override
                                            public void onClick (View v)
                                            {
                                                String n = getResources().getString (R.string.GetNewPhoto);
                                                String c = getResources().getString (R.string.GetOldPhoto);
                                                String MenuItems[] = { n, c };
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                alertDialogBuilder.setTitle (R.string.HandleImg);
                                                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                              new DialogInterface.
                                                                                                                  OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int pos)
                                                    {
                                                        if (pos == 0)
                                                        {
                                                            // Photos taken from this tile are placed before the
                                                            // trailing tile, like any extra.
                                                            currentchild = -1;
                                                            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                            intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                            startActivityForResult (intent, TAKE_PHOTO);
                                                        }
                                                        else if (pos == 1)
                                                        {
                                                            currentchild = -1;
                                                            Intent i = new Intent (Intent.ACTION_PICK,
                                                                                   android.provider.MediaStore.Images.Media.
                                                                                       EXTERNAL_CONTENT_URI);
                                                            main.startActivityForResult (i, GET_PHOTO);
                                                        }
                                                        dialog.cancel();
                                                    }
                                                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        dialog.cancel();
                                    }
                                    dialog.cancel();
                                }
                            }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
            }

            // Buttons are evaluated once after loading: with no upload pending, a listing whose
            // pages all have stored images and whose price is positive can be saved immediately.
            CheckAll();
        }
        else
        {
            // New listing: one empty tile and one Check_ token per verification page, so selling
            // stays disabled until every page has a photo.
            for (int i = 0; i < this.currentSellBook.verifyPages.length; i++)
            {
                RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null, false);
                rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                final int pagen = this.currentSellBook.verifyPages[i];
                final int child = i;
                this.checkphoto.add ("Check_" + (i + 1));

                String pa = getResources().getString (R.string.Page);
                pag.setText (pa + " " + this.currentSellBook.verifyPages[i]);
                imagescroller.addView (rlt);

                rlt.setOnClickListener (new OnClickListener()
                {
                    @Override
                    public void onClick (View v)
                    {
                        String n = getResources().getString (R.string.GetNewPhoto);
                        String c = getResources().getString (R.string.GetOldPhoto);
                        String pp = getResources().getString (R.string.PlusPage);
                        String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen };
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                        alertDialogBuilder.setTitle (R.string.HandleImg);
                        alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                      new DialogInterface.OnClickListener()

                        {
                            @Override
                            public void onClick (DialogInterface dialog, int pos)
                            {
                                if (pos == 0)
                                {
                                    // The page tile's view index is child + 1, which the photo
                                    // result replaces.
                                    currentchild = child + 1;
                                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                    startActivityForResult (intent, TAKE_PHOTO);
                                }
                                else if (pos == 1)
                                {
                                    currentchild = child + 1;
                                    Intent i = new Intent (Intent.ACTION_PICK,
                                                           android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    main.startActivityForResult (i, GET_PHOTO);
                                }
                                dialog.cancel();
                            }
                        }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }
        }

        // The trailing add tile is appended after every other slot; photos taken from it use
        // currentchild = -1 and are inserted at getChildCount() - 1, just before it.
        RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null, false);
        rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
        rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
        TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
        pag.setText ("");
        imagescroller.addView (rlt);

        rlt.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                String n = getResources().getString (R.string.GetNewPhoto);
                String c = getResources().getString (R.string.GetOldPhoto);
                String MenuItems[] = { n, c };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                alertDialogBuilder.setTitle (R.string.HandleImg);
                alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0, new DialogInterface.OnClickListener()

                {
                    @Override
                    public void onClick (DialogInterface dialog, int pos)
                    {
                        if (pos == 0)
                        {
                            // -1 makes the result insert a new extra thumbnail instead of
                            // replacing a view.
                            currentchild = -1;
                            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                            startActivityForResult (intent, TAKE_PHOTO);
                        }
                        else if (pos == 1)
                        {
                            currentchild = -1;
                            Intent i = new Intent (Intent.ACTION_PICK,
                                                   android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            main.startActivityForResult (i, GET_PHOTO);
                        }
                        dialog.cancel();
                    }
                }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        this.progressBar = (ProgressBar) findViewById (R.id.progressBar);
        // Stays hidden until the first upload starts.
        this.progressBar.setVisibility (View.INVISIBLE);

        Distance.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The map dialog opens on the shared sale position; the position is set in onShow,
                // after the dialog's content view exists.
                final MapDialog dialog = new MapDialog (main);
                dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
                dialog.setContentView (R.layout.maplayout);
                dialog.setOnShowListener (new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow (DialogInterface d)
                    {
                        LatLng lat = new LatLng (LivrocApp.Sell_Lat, LivrocApp.Sell_Lng);
                        dialog.setPos (main, lat);
                        dialog.setAutsearch();
                    }
                });
                dialog.show();
            }
        });

        LinearLayout message = (LinearLayout) findViewById (R.id.button_msg);
        message.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Messaging needs a logged-in user; otherwise a warning whose button opens
                // LoginAct is shown instead of PreviewMsgAct.
                if (!LivrocApp.loggedIn)
                {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder (main);
                    // set the message to display
                    alertbox.setTitle (R.string.Warning);
                    alertbox.setMessage (R.string.NotLoggedIn);

                    // add a neutral button to the alert box and assign a click listener
                    alertbox.setNeutralButton (R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        // click listener on the alert box
                        public void onClick (DialogInterface arg0, int arg1)
                        {
                            Intent intent = new Intent();
                            intent.setClass (BookSellPageAct.this, LoginAct.class);
                            startActivity (intent);
                        }
                    });

                    // show it
                    alertbox.show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass (BookSellPageAct.this, PreviewMsgAct.class);
                    startActivity (intent);
                }
            }
        });
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        MenuListFragment.restarted (this);
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // Only the book goes into saved state, under the same "book" key onCreate reads back.
        outState.putBundle ("book", currentSellBook.getBundle());
    }

    private Uri getImageUri (String path)
    {
        return Uri.fromFile (new File (path));
    }

    /**
     * Decodes an image file in two passes: the first reads only its size, the second decodes with
     * a power-of-two sample size so the longer side lands near 1024 px. Returns null if the file
     * cannot be opened or read.
     */
    private Bitmap decodeFileFromPath (String path)
    {
        Uri uri = getImageUri (path);
        // Decode (and scale) image from uri
        Bitmap bitmap = null;

        try
        {
            // A file URI is read through the content resolver; the stream is opened again for the
            // second pass because the size pass consumed it.
            InputStream in = getContentResolver().openInputStream (uri);
            // Decode image size (without scaling)
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream (in, null, o);
            in.close();
            int scale = 1;
            int maxsize = 1024;

            // scale = 2^round(log base 0.5 of 1024 / longest side). For 3000×2000: 1024/3000 ≈
            // 0.341, log base 0.5 ≈ 1.55, rounded 2, scale 4, decoding 750×500. Rounding can leave
            // the side above 1024: 2500 px gives scale 2 and 1250 px. Images up to 1024 px keep
            // scale 1.
            if ((o.outHeight > maxsize) || (o.outWidth > maxsize))
            {
                scale = (int) Math.pow (2, (int) Math.round ( (Math.log (maxsize / (double) Math.max (o.outHeight,
                                                                                                      o.outWidth)) / Math.log (0.5))));
            }

            // Decode and scale the bitmap
            o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            in = getContentResolver().openInputStream (uri);
            bitmap = BitmapFactory.decodeStream (in, null, o);
            in.close();
            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes the file at path and turns it upright according to the EXIF orientation read from
     * the same path.
     */
    private Bitmap rotateImage (String path)
    {
        Bitmap b = decodeFileFromPath (path);

        try
        {
            ExifInterface ei = new ExifInterface (path);
            int orientation = ei.getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();

            // Only the three plain rotations are handled; mirrored or missing orientations fall to
            // the default, which copies the bitmap with an identity matrix.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate (90);
                    b = Bitmap.createBitmap (b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate (180);
                    b = Bitmap.createBitmap (b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate (270);
                    b = Bitmap.createBitmap (b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    break;
                default:
                    b = Bitmap.createBitmap (b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    break;
            }

            // If decoding returned null, getWidth throws inside the try, the Throwable is caught
            // and null is returned; an unreadable EXIF block likewise ends in the catch and
            // returns the decoded, unrotated bitmap.
            return b;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Creates a uniquely named empty JPEG file for the camera to write into: under DCIM on mounted
     * external storage, else in the app's internal files directory, named from the current time in
     * milliseconds.
     */
    public Uri setImageUri()
    {
        String state = Environment.getExternalStorageState();
        SharedPreferences settings = getSharedPreferences (PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        Uri imgUri = null;

        // Define the file-name to save photo taken by Camera activity
        if (Environment.MEDIA_MOUNTED.equals (state))
        {
            // Define a new file to contain the camera image
            File file = new File (Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".jpg");

            // Creation errors are swallowed; the URI and path are recorded even if the file could
            // not be created.
            try
            {
                if (!file.exists())
                {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            }
            catch (IOException e)
            {
            }

            imgUri = Uri.fromFile (file);
            // The path goes into the field and into the preferences, so getImagePath can still
            // find it if the activity is recreated while the camera is in front and the field
            // starts out null.
            this.imgPath = file.getAbsolutePath();
            editor.putString ("imgPath", this.imgPath);
            // apply writes the preference in the background; the field keeps the value for the
            // running instance meanwhile.
            editor.apply();
        }
        else
        {
            File file = new File (getFilesDir(), "image" + new Date().getTime() + ".jpg");

            try
            {
                if (!file.exists())
                {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            }
            catch (IOException e)
            {
            }

            imgUri = Uri.fromFile (file);
            this.imgPath = file.getAbsolutePath();
            editor.putString ("imgPath", this.imgPath);
            editor.apply();
        }

        return imgUri;
    }

    /**
     * Disables submission: both buttons are rebound to show a warning instead of sending a
     * request, and greyed. CheckAll calls it on each failed check, and photo results call it as an
     * upload starts.
     */
    public void notReady()
    {
        final LinearLayout sell = (LinearLayout) findViewById (R.id.sell);
        sell.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Message priority grows with specificity: a non-positive price overrides missing
                // photos, which overrides the generic message left when only uploads are pending.
                // E.g. price 0 with a missing page gives PriceUnsetted.
                int msg = R.string.UploadIncomplete;

                if (!checkphoto.isEmpty())
                {
                    msg = R.string.PhotoIncomplete;
                }

                if (CurrentPrice <= 0)
                {
                    msg = R.string.PriceUnsetted;
                }

                AlertDialog.Builder alertbox = new AlertDialog.Builder (main);
                // set the message to display
                alertbox.setTitle (R.string.Warning);
                alertbox.setMessage (msg);

                // add a neutral button to the alert box and assign a click listener
                alertbox.setNeutralButton (R.string.Ok, new DialogInterface.OnClickListener()
                {
                    // click listener on the alert box
                    public void onClick (DialogInterface arg0, int arg1)
                    {
                        arg0.dismiss();
                    }
                });

                // show it
                alertbox.show();
            }
        });
        // Opaque grey in ARGB; CheckAll sets green or orange when the button is live again.
        sell.setBackgroundColor (0xffaeaeae);
        final LinearLayout save = (LinearLayout) findViewById (R.id.save);
        save.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                int msg = R.string.UploadIncomplete;

                if (!checkphoto.isEmpty())
                {
                    msg = R.string.PhotoIncomplete;
                }

                if (CurrentPrice <= 0)
                {
                    msg = R.string.PriceUnsetted;
                }

                AlertDialog.Builder alertbox = new AlertDialog.Builder (main);
                // set the message to display
                alertbox.setTitle (R.string.Warning);
                alertbox.setMessage (msg);

                // add a neutral button to the alert box and assign a click listener
                alertbox.setNeutralButton (R.string.Ok, new DialogInterface.OnClickListener()
                {
                    // click listener on the alert box
                    public void onClick (DialogInterface arg0, int arg1)
                    {
                        arg0.dismiss();
                    }
                });

                // show it
                alertbox.show();
            }
        });

        save.setBackgroundColor (0xffaeaeae);
    }

    /**
     * Decides whether the listing can be submitted: no upload still running, no page slot empty, a
     * positive price and a non-negative digital code. The first failing check calls notReady and
     * returns; if all pass, both buttons get live listeners and colours, and layout visibility
     * decides which one the user sees.
     */
    public void CheckAll()
    {
        // An entry stays false from the moment a photo is chosen until its UploadAsync finishes,
        // whether or not the upload worked.
        for (Boolean b : this.uploadqueue)
        {
            if (b == false)
            {
                notReady();
                return;
            }
        }

        if (!this.checkphoto.isEmpty())
        {
            notReady();
            return;
        }

        if (this.CurrentPrice <= 0)
        {
            notReady();
            return;
        }

        if (this.digital < 0)
        {
            notReady();
            return;
        }

        final LinearLayout sell = (LinearLayout) findViewById (R.id.sell);
        sell.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // URLs are joined with commas and no trailing comma: ["a", "b"] gives "a,b", and
                // no photos give an empty string.
                String imageurl = "";

                for (String str : UploadedImageUrl)
                {
                    imageurl += str + ",";
                }

                if (imageurl.length() > 0)
                {
                    imageurl = imageurl.substring (0, imageurl.length() - 1);
                }

                // Argument order matches SellAsync's query: isbn, lat, lon, state, digitalMedia,
                // price, sellerId, urlImages, category.
                SellAsync se = new SellAsync();
                se.execute (currentSellBook.ISBN, LivrocApp.Sell_Lat + "", LivrocApp.Sell_Lng + "", sellcondition + "",
                            digital + "", CurrentPrice + "", LivrocApp.My_Id, imageurl, categoryint + "");
                // The non-cancelable progress dialog covers the screen until SellAsync's
                // onPostExecute dismisses it.
                dialog = new ProgressDialog (main);
                dialog.setCancelable (false);
                dialog.setMessage ("");
                dialog.show();
            }
        });
        // Opaque green marks sell as live.
        sell.setBackgroundColor (0xff46a129);

        final LinearLayout save = (LinearLayout) findViewById (R.id.save);
        save.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                String imageurl = "";

                for (String str : UploadedImageUrl)
                {
                    imageurl += str + ",";
                }

                if (imageurl.length() > 0)
                {
                    imageurl = imageurl.substring (0, imageurl.length() - 1);
                }

                // SaveAsync receives the listing id in place of the ISBN; the other arguments
                // follow the same order as for selling.
                SaveAsync se = new SaveAsync();
                se.execute (currentSellBook.id, LivrocApp.Sell_Lat + "", LivrocApp.Sell_Lng + "", sellcondition + "",
                            digital + "", CurrentPrice + "", LivrocApp.My_Id, imageurl, categoryint + "");
                dialog = new ProgressDialog (main);
                dialog.setCancelable (false);
                dialog.setMessage ("");
                dialog.show();
            }
        });
        // Opaque orange marks save as live.
        save.setBackgroundColor (0xfffe6e00);
    }

    public void updatePos()
    {
        // Replaces the position label with the Setted string.
        TextView Distance = (TextView) findViewById (R.id.position);
        Distance.setText (R.string.Setted);
    }

    private static Uri getOutputMediaFileUri()
    {
        return Uri.fromFile (getOutputMediaFile());
    }

    /**
     * Builds a timestamped path IMG_yyyyMMdd_HHmmss.jpg in a Cache folder under the package's
     * directory on external storage, creating the folder first. Returns null if the folder cannot
     * be created; the file itself is not created.
     */
    private static File getOutputMediaFile()
    {
        // Reads the package name through the static main, so onCreate must have run before this is
        // called.
        Package pack = main.getClass().getPackage();
        String packageName = pack.getName();

        File mediaStorageDir = new File (Environment.getExternalStorageDirectory() + "/android/data/" + packageName +
                                         "/Cache/");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date());
        File mediaFile = new File (mediaStorageDir.getPath() + File.separator +
                                   "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }

    /**
     * Camera and gallery results follow the same steps and differ only in where the image path
     * comes from: drop the replaced photo's URL, decode and rotate the new image, start its
     * upload, then place a thumbnail in the slot chosen by currentchild with a menu of its own.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        switch (requestCode)
        {
            case (TAKE_PHOTO):
                // A cancelled or failed capture leaves the strip, lists and queue unchanged.
                if (resultCode == Activity.RESULT_OK)
                {
                    int index;
                    Bitmap bp;
                    String key;
                    // When the new photo replaces a registered one, the old URL is removed from
                    // both structures before the new upload starts.
                    if (this.uploadBitmap.containsKey (this.removedBitmap))
                    {
                        key = this.uploadBitmap.get (this.removedBitmap);
                        this.UploadedImageUrl.remove (key);
                        this.uploadBitmap.remove (this.removedBitmap);
                    }

                    this.progressBar = (ProgressBar) findViewById (R.id.progressBar);
                    this.progressBar.setVisibility (View.VISIBLE);

                    try
                    {
                        // The camera wrote into the file chosen by setImageUri; getImagePath
                        // restores the path from the preferences if the field was lost.
                        bp = rotateImage (getImagePath());
                        // notReady runs before the false queue entry is added, and that entry
                        // stays false until this upload ends, so no CheckAll in between can
                        // re-enable the buttons.
                        notReady();
                        totalupload++;

                        UploadAsync up = new UploadAsync();

                        up.bp = bp;
                        // The replacement position and queue index are copied into the task now,
                        // because the fields can change before the upload completes.
                        up.subs = SubistituteImage;
                        // The index is the queue size before the add, i.e. the position of the
                        // entry added next, which onPostExecute later sets to true.
                        index = this.uploadqueue.size();
                        up.index = index;
                        this.uploadqueue.add (false);

                        ByteArrayOutputStream fos = new ByteArrayOutputStream();
                        // The rotated bitmap is re-encoded as JPEG at quality 100, and those bytes
                        // are what gets uploaded.
                        bp.compress (Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        byte[] bytes = fos.toByteArray();
                        up.execute (bytes);
                        // The thumbnail width equals the cover's width and its height keeps the
                        // photo's aspect ratio: a 750×1000 photo with a 120 px cover gives 1000 /
                        // (750 / 120) = 160.
                        Bitmap bit = Book.createImage (this.currentSellBook.bitmap);
                        float h = (float) bp.getHeight() / ( (float) bp.getWidth() / (float) bit.getWidth());
                        Bitmap smallbp = Bitmap.createScaledBitmap (bp, bit.getWidth(), (int) h, true);

                        LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                        ImageView im;

                        // currentchild above 0 names a page slot: its Check_ token is removed, the
                        // old view taken out and the thumbnail inserted at the same index.
                        // Otherwise the thumbnail goes before the trailing add tile.
                        if (currentchild > 0)
                        {
                            this.checkphoto.remove ("Check_" + currentchild);
                            // This CheckAll still ends in notReady because the upload just queued
                            // is pending; it runs again when the upload completes.
                            CheckAll();
                            imagescroller.removeViewAt (currentchild);
                            im = setProductImageInView (layoutInflater, imagescroller, currentchild);
                        }
                        else
                        {
                            im = setProductImageInView (layoutInflater, imagescroller, imagescroller.getChildCount() - 1);
                        }

                        im.setImageBitmap (smallbp);

                        int index2 = imagescroller.indexOfChild (im);
                        // The tag stores the view index minus one, the position after the cover:
                        // view 3 gets tag 2, which indexes verifyPages[2] and is the list position
                        // used when the photo is replaced.
                        im.setTag (index2 - 1);
                        final Bitmap bp2 = bp;

                        im.setOnClickListener (new OnClickListener()
                        {
                            @Override
                            public void onClick (View v)
                            {
                                // The tag is read on each tap; a value below the page count gets
                                // the page menu with the page number, anything else the extras
                                // menu.
                                currentchild = (Integer) v.getTag();
                                String n = getResources().getString (R.string.GetNewPhoto);
                                String c = getResources().getString (R.string.GetOldPhoto);
                                String f = getResources().getString (R.string.FullScreen);
                                String d = getResources().getString (R.string.DeleteThisImage);
                                String ca = getResources().getString (R.string.Cancel);
                                String pp = getResources().getString (R.string.PlusPage);
                                final int child = currentchild;

                                if (currentchild < currentSellBook.verifyPages.length)
                                {
                                    String MenuItems[] =
                                    {
                                        n + pp + " " + currentSellBook.verifyPages[currentchild],
                                        c + pp + " " + currentSellBook.verifyPages[currentchild], f, d, ca
                                    };
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                    alertDialogBuilder.setTitle (R.string.HandleImg);
                                    alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                  new DialogInterface.
                                                                                                      OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int pos)
                                        {
                                            if (pos == 0)
                                            {
                                                // Replacing this photo: its bitmap is the key whose
                                                // URL is dropped, the new URL takes list position
                                                // child and the new thumbnail goes to view child +
                                                // 1.
                                                removedBitmap = bp2;
                                                SubistituteImage = child;
                                                currentchild = child + 1;
                                                Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                startActivityForResult (intent, TAKE_PHOTO);
                                            }
                                            else if (pos == 1)
                                            {
                                                removedBitmap = bp2;
                                                SubistituteImage = child;
                                                currentchild = child + 1;
                                                Intent i = new Intent (Intent.ACTION_PICK,
                                                                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                main.startActivityForResult (i, GET_PHOTO);
                                            }
                                            else if (pos == 2)
                                            {
                                                ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                                fullImage.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        v.setVisibility (View.INVISIBLE);
                                                        isFullImage = false;
                                                    }
                                                });
                                                // Full screen shows the full-size decoded bitmap
                                                // kept by this listener, not the scaled thumbnail.
                                                fullImage.setImageBitmap (bp2);
                                                fullImage.setVisibility (View.VISIBLE);
                                                isFullImage = true;
                                            }
                                            else if (pos == 3)
                                            {
                                                // Deleting a page photo mirrors the onCreate case:
                                                // currentchild, still the tag value, gives the page
                                                // number, the view index is currentchild + 1 and the
                                                // restored token is Check_(currentchild + 1).
                                                String key = uploadBitmap.get (bp2);
                                                UploadedImageUrl.remove (key);
                                                uploadBitmap.remove (bp2);
                                                LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                                RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null,
                                                                                                              false);
                                                rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                                rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                                TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                                final int pagen = currentSellBook.verifyPages[currentchild];
                                                final int child = currentchild;
                                                checkphoto.add ("Check_" + (currentchild + 1));
                                                String pa = getResources().getString (R.string.Page);
                                                pag.setText (pa + " " + currentSellBook.verifyPages[currentchild]);

                                                // The photo's view at currentchild + 1 is swapped
                                                // for the empty page tile at the same index.
                                                imagescroller.removeViewAt (currentchild + 1);
                                                imagescroller.addView (rlt, currentchild + 1);
                                                CheckAll();

                                                rlt.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        String n = getResources().getString (R.string.GetNewPhoto);
                                                        String c = getResources().getString (R.string.GetOldPhoto);
                                                        String pp = getResources().getString (R.string.PlusPage);
                                                        String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen };
                                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                        alertDialogBuilder.setTitle (R.string.HandleImg);
                                                        alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                                      new DialogInterface.
                                                                                                                          OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int pos)
                                                            {
                                                                if (pos == 0)
                                                                {
                                                                    // The empty page tile feeds its result back into
                                                                    // view child + 1, clearing the Check_ token added on
                                                                    // delete.
                                                                    currentchild = child + 1;
                                                                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                                    intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                                    startActivityForResult (intent, TAKE_PHOTO);
                                                                }
                                                                else if (pos == 1)
                                                                {
                                                                    currentchild = child + 1;
                                                                    Intent i = new Intent (Intent.ACTION_PICK,
                                                                                           android.provider.MediaStore.Images.Media.
                                                                                               EXTERNAL_CONTENT_URI);
                                                                    main.startActivityForResult (i, GET_PHOTO);
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                dialog.cancel();
                                            }

                                            dialog.cancel();
                                        }
                                    }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    // Extras menu: the same five items without a page number.
                                    String MenuItems[] = { n, c, f, d, ca };
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                    alertDialogBuilder.setTitle (R.string.HandleImg);
                                    alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                  new DialogInterface.
                                                                                                      OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int pos)
                                        {
                                            if (pos == 0)
                                            {
                                                // Replacing an extra drops its URL and adds the new
                                                // photo as a fresh extra before the trailing tile,
                                                // with its URL appended.
                                                removedBitmap = bp2;
                                                SubistituteImage = -1;
                                                currentchild = -1;
                                                Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                startActivityForResult (intent, TAKE_PHOTO);
                                            }
                                            else if (pos == 1)
                                            {
                                                removedBitmap = bp2;
                                                SubistituteImage = -1;
                                                currentchild = -1;
                                                Intent i = new Intent (Intent.ACTION_PICK,
                                                                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                main.startActivityForResult (i, GET_PHOTO);
                                            }
                                            else if (pos == 2)
                                            {
                                                ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                                fullImage.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        v.setVisibility (View.INVISIBLE);
                                                        isFullImage = false;
                                                    }
                                                });
                                                fullImage.setImageBitmap (bp2);
                                                fullImage.setVisibility (View.VISIBLE);
                                                isFullImage = true;
                                            }
                                            else if (pos == 3)
                                            {
                                                String key = uploadBitmap.get (bp2);
                                                UploadedImageUrl.remove (key);
                                                uploadBitmap.remove (bp2);
                                                LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                                RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null,
                                                                                                              false);
                                                rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                                rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                                TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                                pag.setText ("");

                                                // The view at currentchild + 1 becomes an add tile
                                                // and the last child, the old trailing tile, is
                                                // removed, leaving one add tile at the end.
                                                imagescroller.removeViewAt (currentchild + 1);
                                                imagescroller.addView (rlt, currentchild + 1);
                                                imagescroller.removeViewAt (imagescroller.getChildCount() - 1);

                                                rlt.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        String n = getResources().getString (R.string.GetNewPhoto);
                                                        String c = getResources().getString (R.string.GetOldPhoto);
                                                        String MenuItems[] = { n, c };
                                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                        alertDialogBuilder.setTitle (R.string.HandleImg);
                                                        alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                                      new DialogInterface.
                                                                                                                          OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int pos)
                                                            {
                                                                if (pos == 0)
                                                                {
                                                                    currentchild = -1;
                                                                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                                    intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                                    startActivityForResult (intent, TAKE_PHOTO);
                                                                }
                                                                else if (pos == 1)
                                                                {
                                                                    currentchild = -1;
                                                                    Intent i = new Intent (Intent.ACTION_PICK,
                                                                                           android.provider.MediaStore.Images.Media.
                                                                                               EXTERNAL_CONTENT_URI);
                                                                    main.startActivityForResult (i, GET_PHOTO);
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                dialog.cancel();
                                            }

                                            dialog.cancel();
                                        }
                                    }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            // Gallery result: the same steps as the camera case, with the file path taken from the
            // returned content URI; data must be non-null here.
            case (GET_PHOTO):
                if (resultCode == Activity.RESULT_OK)
                {
                    String key;
                    Bitmap bp;
                    int index;

                    try
                    {
                        if (this.uploadBitmap.containsKey (this.removedBitmap))
                        {
                            key = this.uploadBitmap.get (this.removedBitmap);
                            this.UploadedImageUrl.remove (key);
                            this.uploadBitmap.remove (this.removedBitmap);
                        }

                        this.progressBar = (ProgressBar) findViewById (R.id.progressBar);
                        this.progressBar.setVisibility (View.VISIBLE);

                        // getAbsolutePath resolves the picked content URI to a file path, which
                        // both the decoder and ExifInterface need.
                        bp = rotateImage (getAbsolutePath (data.getData()));
                        notReady();
                        totalupload++;
                        UploadAsync up = new UploadAsync();
                        up.bp = bp;
                        up.subs = SubistituteImage;
                        index = this.uploadqueue.size();
                        up.index = index;
                        this.uploadqueue.add (false);

                        ByteArrayOutputStream fos = new ByteArrayOutputStream();
                        bp.compress (Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        byte[] bytes = fos.toByteArray();
                        up.execute (bytes);

                        Bitmap bit = Book.createImage (this.currentSellBook.bitmap);
                        float h = (float) bp.getHeight() / ( (float) bp.getWidth() / (float) bit.getWidth());
                        Bitmap smallbp = Bitmap.createScaledBitmap (bp, bit.getWidth(), (int) h, true);

                        LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                        ImageView im;

                        // Same slot rule as for the camera: a page slot is replaced in place and
                        // loses its Check_ token, anything else is inserted before the trailing
                        // tile.
                        if (currentchild > 0)
                        {
                            this.checkphoto.remove ("Check_" + currentchild);
                            CheckAll();
                            imagescroller.removeViewAt (currentchild);
                            im = setProductImageInView (layoutInflater, imagescroller, currentchild);
                        }
                        else
                        {
                            im = setProductImageInView (layoutInflater, imagescroller, imagescroller.getChildCount() - 1);
                        }

                        im.setImageBitmap (smallbp);

                        // The tag is the view index minus one, as in the camera case, so later
                        // menus can find the page number and list position.
                        int index2 = imagescroller.indexOfChild (im);
                        im.setTag (index2 - 1);
                        final Bitmap bp2 = bp;

                        im.setOnClickListener (new OnClickListener()
                        {
                            @Override
                            public void onClick (View v)
                            {
                                // The tag is read on each tap so the menu matches the thumbnail's
                                // position at that moment.
                                currentchild = (Integer) v.getTag();
                                String n = getResources().getString (R.string.GetNewPhoto);
                                String c = getResources().getString (R.string.GetOldPhoto);
                                String f = getResources().getString (R.string.FullScreen);
                                String d = getResources().getString (R.string.DeleteThisImage);
                                String ca = getResources().getString (R.string.Cancel);
                                String pp = getResources().getString (R.string.PlusPage);
                                final int child = currentchild;

                                if (currentchild < currentSellBook.verifyPages.length)
                                {
                                    String MenuItems[] =
                                    {
                                        n + pp + " " + currentSellBook.verifyPages[currentchild],
                                        c + pp + " " + currentSellBook.verifyPages[currentchild], f, d, ca
                                    };
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                    alertDialogBuilder.setTitle (R.string.HandleImg);
                                    alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                  new DialogInterface.
                                                                                                      OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int pos)
                                        {
                                            if (pos == 0)
                                            {
                                                // Replacing this photo keeps its list position and
                                                // view slot, exactly as in the camera branch.
                                                removedBitmap = bp2;
                                                SubistituteImage = child;
                                                currentchild = child + 1;
                                                Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                startActivityForResult (intent, TAKE_PHOTO);
                                            }
                                            else if (pos == 1)
                                            {
                                                removedBitmap = bp2;
                                                SubistituteImage = child;
                                                currentchild = child + 1;
                                                Intent i = new Intent (Intent.ACTION_PICK,
                                                                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                main.startActivityForResult (i, GET_PHOTO);
                                            }
                                            else if (pos == 2)
                                            {
                                                ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                                fullImage.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        v.setVisibility (View.INVISIBLE);
                                                        isFullImage = false;
                                                    }
                                                });
                                                fullImage.setImageBitmap (bp2);
                                                fullImage.setVisibility (View.VISIBLE);
                                                isFullImage = true;
                                            }
                                            else if (pos == 3)
                                            {
                                                // Delete removes the URL, restores the page tile and
                                                // its Check_ token, and re-checks the buttons.
                                                String key = uploadBitmap.get (bp2);
                                                UploadedImageUrl.remove (key);
                                                uploadBitmap.remove (bp2);
                                                LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                                RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null,
                                                                                                              false);
                                                rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                                rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                                TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                                // The page number and token come from currentchild,
                                                // which still holds the tag value read when the menu
                                                // opened.
                                                final int pagen = currentSellBook.verifyPages[currentchild];
                                                final int child = currentchild;
                                                checkphoto.add ("Check_" + (currentchild + 1));
                                                String pa = getResources().getString (R.string.Page);
                                                pag.setText (pa + " " + currentSellBook.verifyPages[currentchild]);

                                                imagescroller.removeViewAt (currentchild + 1);
                                                imagescroller.addView (rlt, currentchild + 1);
                                                CheckAll();

                                                rlt.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        String n = getResources().getString (R.string.GetNewPhoto);
                                                        String c = getResources().getString (R.string.GetOldPhoto);
                                                        String pp = getResources().getString (R.string.PlusPage);
                                                        String MenuItems[] = { n + pp + " " + pagen, c + pp + " " + pagen };
                                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                        alertDialogBuilder.setTitle (R.string.HandleImg);
                                                        alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                                      new DialogInterface.
                                                                                                                          OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int pos)
                                                            {
                                                                if (pos == 0)
                                                                {
                                                                    currentchild = child + 1;
                                                                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                                    intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                                    startActivityForResult (intent, TAKE_PHOTO);
                                                                }
                                                                else if (pos == 1)
                                                                {
                                                                    currentchild = child + 1;
                                                                    Intent i = new Intent (Intent.ACTION_PICK,
                                                                                           android.provider.MediaStore.Images.Media.
                                                                                               EXTERNAL_CONTENT_URI);
                                                                    main.startActivityForResult (i, GET_PHOTO);
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                dialog.cancel();
                                            }

                                            dialog.cancel();
                                        }
                                    }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    // Extras menu without a page number, same five items.
                                    String MenuItems[] = { n, c, f, d, ca };
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                    alertDialogBuilder.setTitle (R.string.HandleImg);
                                    alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                  new DialogInterface.
                                                                                                      OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int pos)
                                        {
                                            if (pos == 0)
                                            {
                                                // Replacing an extra appends the new URL and
                                                // thumbnail rather than reusing this view's
                                                // position.
                                                removedBitmap = bp2;
                                                SubistituteImage = -1;
                                                currentchild = -1;
                                                Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                startActivityForResult (intent, TAKE_PHOTO);
                                            }
                                            else if (pos == 1)
                                            {
                                                removedBitmap = bp2;
                                                SubistituteImage = -1;
                                                currentchild = -1;
                                                Intent i = new Intent (Intent.ACTION_PICK,
                                                                       android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                main.startActivityForResult (i, GET_PHOTO);
                                            }
                                            else if (pos == 2)
                                            {
                                                ImageView fullImage = (ImageView) main.findViewById (R.id.fullImage);
                                                fullImage.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        v.setVisibility (View.INVISIBLE);
                                                        isFullImage = false;
                                                    }
                                                });
                                                fullImage.setImageBitmap (bp2);
                                                fullImage.setVisibility (View.VISIBLE);
                                                isFullImage = true;
                                            }
                                            else if (pos == 3)
                                            {
                                                String key = uploadBitmap.get (bp2);
                                                UploadedImageUrl.remove (key);
                                                uploadBitmap.remove (bp2);
                                                LinearLayout imagescroller = (LinearLayout) findViewById (R.id.imagescroller);
                                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
                                                RelativeLayout rlt = (RelativeLayout) layoutInflater.inflate (R.layout.addimage, null,
                                                                                                              false);
                                                rlt.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
                                                rlt.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
                                                TextView pag = (TextView) rlt.findViewById (R.id.PagNum);
                                                pag.setText ("");

                                                // Swaps this view for an add tile and removes the
                                                // old trailing tile, so one add tile remains last.
                                                imagescroller.removeViewAt (currentchild + 1);
                                                imagescroller.addView (rlt, currentchild + 1);
                                                imagescroller.removeViewAt (imagescroller.getChildCount() - 1);

                                                rlt.setOnClickListener (new OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick (View v)
                                                    {
                                                        String n = getResources().getString (R.string.GetNewPhoto);
                                                        String c = getResources().getString (R.string.GetOldPhoto);
                                                        String MenuItems[] = { n, c };
                                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (main);
                                                        alertDialogBuilder.setTitle (R.string.HandleImg);
                                                        alertDialogBuilder.setCancelable (true).setSingleChoiceItems (MenuItems, 0,
                                                                                                                      new DialogInterface.
                                                                                                                          OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int pos)
                                                            {
                                                                if (pos == 0)
                                                                {
                                                                    // Results from this tile are inserted just before
                                                                    // the trailing tile.
                                                                    currentchild = -1;
                                                                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                                                                    intent.putExtra (MediaStore.EXTRA_OUTPUT, setImageUri());
                                                                    startActivityForResult (intent, TAKE_PHOTO);
                                                                }
                                                                else if (pos == 1)
                                                                {
                                                                    currentchild = -1;
                                                                    Intent i = new Intent (Intent.ACTION_PICK,
                                                                                           android.provider.MediaStore.Images.Media.
                                                                                               EXTERNAL_CONTENT_URI);
                                                                    main.startActivityForResult (i, GET_PHOTO);
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick (DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                                        alertDialog.show();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                dialog.cancel();
                                            }

                                            dialog.cancel();
                                        }
                                    }).setPositiveButton (R.string.Cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }
        }
    }

    /**
     * Resolves an image content URI to the file path held in MediaStore's DATA column, or returns
     * null when no row matches.
     */
    public String getAbsolutePath (Uri uri)
    {
        // On KitKat and later the URI's last segment may carry a prefixed id: "image:42" splits
        // into ["image", "42"] and uses 42, while a plain "42" is used as is. The id is then
        // looked up in the images table chosen by getUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String[] strarr = uri.getLastPathSegment().split (":");
            String id = strarr[0];

            if (strarr.length > 1)
            {
                id = strarr[1];
            }

            String[] imageColumns = { MediaStore.Images.Media.DATA };
            String imageOrderBy = null;
            Uri tempUri = getUri();
            Cursor imageCursor = getContentResolver().query (tempUri, imageColumns, MediaStore.Images.Media._ID + "=?",
                                                             new String[] { id }, imageOrderBy);

            try
            {
                // Only the first matching row is read, and the finally block closes the cursor
                // whether or not a row was found.
                if (imageCursor.moveToFirst())
                {
                    return imageCursor.getString (imageCursor.getColumnIndex (MediaStore.Images.Media.DATA));
                }
            }
            finally
            {
                imageCursor.close();
            }
        }
        else
        {
            // Older versions query the given URI directly for its DATA column; a null cursor falls
            // through to return null.
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query (uri, projection, null, null, null);

            if (cursor != null)
            {
                try
                {
                    int column_index = cursor
                        .getColumnIndexOrThrow (MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString (column_index);
                }
                finally
                {
                    cursor.close();
                }
            }
        }

        return null;
    }

    private Uri getUri()
    {
        String state = Environment.getExternalStorageState();

        // The internal images table is used when external storage is not mounted, the external one
        // otherwise.
        if (!state.equalsIgnoreCase (Environment.MEDIA_MOUNTED))
        {
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public String getImagePath()
    {
        // Restores the camera target path from the preferences when the field is null, e.g. after
        // recreation; gives an empty string if none was ever stored.
        if (this.imgPath == null)
        {
            SharedPreferences settings = getSharedPreferences (PREFS_NAME, 0);
            this.imgPath = settings.getString ("imgPath", "");
        }

        return this.imgPath;
    }

    /**
     * Decodes bytes at full size and retries with inSampleSize 4 after an OutOfMemoryError, which
     * cuts each side to a quarter and the pixel count to a sixteenth: 4000×3000 becomes 1000×750.
     */
    public static Bitmap decodeByteArray (byte[] data)
    {
        Bitmap b = null;

        try
        {
            b = BitmapFactory.decodeByteArray (data, 0, data.length);
        }
        catch (OutOfMemoryError e)
        {
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 4;
            b = BitmapFactory.decodeByteArray (data, 0, data.length, o2);
        }

        return b;
    }

    /**
     * Reads a whole file into memory, decodes it and rotates it by the EXIF orientation code
     * passed in: 3 is 180°, 6 is 90° and 8 is 270°, the values of ExifInterface's
     * ORIENTATION_ROTATE_180, _90 and _270; any other code keeps the image as is.
     */
    public Bitmap createImage (File file, int rotation)
    {
        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream (file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The file is copied in 2024-byte chunks until read returns a non-positive count.
        byte[] buffer = new byte[2024];
        int read;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();

        try
        {
            while ( (read = fin.read (buffer)) > 0)
            {
                temp.write (buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        byte[] temp_arr = temp.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmpSource = BitmapFactory.decodeByteArray (temp_arr, 0, temp_arr.length, options);

        float w = bmpSource.getWidth();
        float h = bmpSource.getHeight();

        float bmapWidth = bmpSource.getWidth();
        float bmapHeight = bmpSource.getHeight();
        // w and bmapWidth come from the same bitmap, as do h and bmapHeight, so both ratios are 1
        // and the fallback size equals the source size.
        float wRatio = w / bmapWidth;
        float hRatio = h / bmapHeight;

        float ratioMultiplier = wRatio;

        if (hRatio < wRatio)
        {
            ratioMultiplier = hRatio;
        }

        int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
        int newBmapHeight = (int) (bmapHeight * ratioMultiplier);

        try
        {
            fin.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Bitmap bitmap = null;

        try
        {
            Matrix matrix = new Matrix();

            if (rotation == 3)
            {
                matrix.postRotate (180);
            }
            else if (rotation == 6)
            {
                matrix.postRotate (90);
            }
            else if (rotation == 8)
            {
                matrix.postRotate (270);
            }

            bitmap = Bitmap.createBitmap (bmpSource , 0, 0, bmpSource.getWidth(), bmpSource.getHeight(), matrix, true);
        }
        catch (Throwable e)
        {
            // If the rotated copy cannot be made, an unrotated copy at the computed size without
            // filtering is returned instead.
            bitmap = Bitmap.createScaledBitmap (bmpSource, newBmapWidth, newBmapHeight, false);
        }

        return bitmap;
    }

    /**
     * Posts data as a multipart body to url: for each name-value pair, one part named after the
     * pair's name carries the whole byte array as a file called forest.jpg, and the pair's value
     * is ignored. Returns null for a malformed URL or URI, and a null response when execution
     * throws.
     */
    public HttpResponse post (String url, List<NameValuePair> nameValuePairs, byte[] data)
    {
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        URL urla = null;
        HttpPost httpPost = null;

        try
        {
            urla = new URL (url);
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
            return null;
        }

        try
        {
            // URL parsing followed by URI conversion rejects malformed addresses before any
            // connection is opened.
            httpPost = new HttpPost (urla.toURI());
        }
        catch (URISyntaxException e1)
        {
            e1.printStackTrace();
            return null;
        }

        MultipartEntity entity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);

        for (int index = 0; index < nameValuePairs.size(); index++)
        {
            ByteArrayBody bab = new ByteArrayBody (data, "forest.jpg");
            entity.addPart (nameValuePairs.get (index).getName(), bab);
        }

        httpPost.setEntity (entity);
        HttpResponse response = null;

        try
        {
            response = httpClient.execute (httpPost, localContext);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return response;
    }

    private ImageView setProductImageInView (LayoutInflater layoutInflater, LinearLayout mainL)
    {
        return setProductImageInView (layoutInflater, mainL, -1);
    }

    /**
     * Inflates a thumbnail ImageView, fixes it at 119×160 dp converted to pixels (density 2.0
     * gives 238×320 px), and adds it to mainL at pos, or at the end when pos is -1. Returns the
     * view so callers can set its bitmap and listener.
     */
    private ImageView setProductImageInView (LayoutInflater layoutInflater, LinearLayout mainL, int pos)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        ImageView img = (ImageView) layoutInflater.inflate (R.layout.bookimage, null, false);
        img.setMinimumWidth ((int) getResources().getDimension (R.dimen.img_width));
        img.setMaxWidth ((int) getResources().getDimension (R.dimen.img_width));
        img.setMinimumHeight ((int) getResources().getDimension (R.dimen.img_height));
        img.setMaxHeight ((int) getResources().getDimension (R.dimen.img_height));
        ViewGroup.LayoutParams params = img.getLayoutParams();

        // With a null parent the inflated view may lack layout params; both branches give the same
        // size.
        if (params != null)
        {
            img.getLayoutParams().height = (int) (160 * metrics.density);
            img.getLayoutParams().width = (int) (119 * metrics.density);
        }
        else
        {
            params = new ViewGroup.LayoutParams ( (int) (119 * metrics.density), (int) (160 * metrics.density));
            img.setLayoutParams (params);
        }

        if (pos == -1)
        {
            mainL.addView (img);
        }
        else
        {
            mainL.addView (img, pos);
        }

        return img;
    }

    @Override
    public void onItemSelected (int position, float y)
    {
        // Choosing a menu entry only closes the sliding menu here.
        menu.toggle();
    }

    /**
     * Fills the credits label from a price: the float is truncated toward zero, exactly 1 uses the
     * singular string and every other value, 0 included, replaces %d in the plural string; 12.99
     * shows 12 and 1.7 shows the singular form.
     */
    private void setTextViewCredits (float num)
    {
        int temp_credits = (int) num;

        if (temp_credits == 1)
        {
            ((TextView) findViewById (R.id.tv_credits)).setText (getResources().getString (R.string.Credit_single));
        }
        else
        {
            ((TextView) findViewById (R.id.tv_credits)).setText (getResources().getString (R.string.Credit_more)
                .replace ("%d", String.valueOf (temp_credits)));
        }
    }

    /**
     * Creates a listing with one GET whose query carries the nine arguments in order plus session
     * token, client type, client version and the credit flag. Returns the server body, "Error" for
     * an invalid URL or a failed request while offline, and "null" when the body cannot be read.
     */
    public class SellAsync extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground (String... params)
        {
            URL url = null;
            InputStream result = null;
            String tmp = null;

            try
            {
                // Query order matches the execute call in CheckAll; credit_accepted is read from
                // the activity when the request is built.
                url = new URL ("https://www.marketplace.example/rest/service/insertBook" + "?isbn=" + params[0] + "&lat=" + params[1] +
                               "&lon=" + params[2] + "&state=" + params[3] + "&digitalMedia=" + params[4] + "&price=" + params[5] +
                               "&sellerId=" + params[6] + "&urlImages=" + params[7] + "&category=" + params[8] + "&sessionToken=" +
                               LivrocApp.My_Session + "&clientType=android" + "&clientVersion=" + LivrocApp.version + "&acceptCredits=" + credit_accepted);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                result = httpConn.getInputStream();
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
                return ("Error");
            }
            catch (IOException e)
            {
                // If the request fails while the device is online, result stays null, the read
                // below then throws and the catch turns it into "null".
                e.printStackTrace();

                if (!LivrocApp.isOnline())
                {
                    return ("Error");
                }
            }

            try
            {
                tmp = LivrocApp.convertStreamToStringFast (result);
                result.close();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                tmp = "null";
            }

            return tmp;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute (String result)
        {
            // Runs on the UI thread: closes the progress dialog, then treats any body other than
            // "null" or "Error" as success and returns RESULT_OK with a resell extra to the
            // caller.
            if ( (dialog != null) && dialog.isShowing())
            {
                dialog.dismiss();
            }

            if (!result.equals ("null") && !result.equals ("Error"))
            {
                Intent intent = main.getIntent();
                intent.putExtra ("resell", true);
                main.setResult (Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                Toast.makeText (main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same request and result handling as SellAsync, sent to the update endpoint with the listing
     * id as first argument.
     */
    public class SaveAsync extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground (String... params)
        {
            URL url = null;
            InputStream result = null;
            String tmp = null;

            try
            {
                url = new URL ("https://www.marketplace.example/rest/service/updateBook" + "?id=" + params[0] + "&lat=" + params[1] +
                               "&lon=" + params[2] + "&state=" + params[3] + "&digitalMedia=" + params[4] + "&price=" + params[5] +
                               "&sellerId=" + params[6] + "&urlImages=" + params[7] + "&category=" + params[8] + "&sessionToken=" +
                               LivrocApp.My_Session + "&clientType=android" + "&clientVersion=" + LivrocApp.version + "&acceptCredits=" + credit_accepted);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                result = httpConn.getInputStream();
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
                return ("Error");
            }
            catch (IOException e)
            {
                e.printStackTrace();

                if (!LivrocApp.isOnline())
                {
                    return ("Error");
                }
            }

            try
            {
                tmp = LivrocApp.convertStreamToStringFast (result);
                result.close();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                tmp = "null";
            }

            return tmp;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute (String result)
        {
            if ( (dialog != null) && dialog.isShowing())
            {
                dialog.dismiss();
            }

            if (!result.equals ("null") && !result.equals ("Error"))
            {
                Intent intent = main.getIntent();
                intent.putExtra ("resell", true);
                main.setResult (Activity.RESULT_OK, intent);
                finish();
            }
            else
            {
                Toast.makeText (main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads one photo in two steps: a GET returns the upload address as its body, then the JPEG
     * bytes are posted there as multipart. The second response body holds the stored image's URL,
     * which onPostExecute records at the position chosen when the upload began.
     */
    public class UploadAsync extends AsyncTask<byte[], Void, String>
    {
        /**
         * Full-size bitmap, used as the key the resulting URL is stored under.
         */
        Bitmap bp;
        /**
         * List position for the URL, or -1 to append.
         */
        int subs;
        /**
         * This upload's entry in uploadqueue.
         */
        int index;

        @Override
        protected String doInBackground (byte[]... params)
        {
            URL url = null;
            InputStream result = null;
            String res = null;

            try
            {
                url = new URL ("https://www.marketplace.example/rest/upload/generateUploadUrl");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                result = httpConn.getInputStream();
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
                return ("Error");
            }
            catch (IOException e)
            {
                e.printStackTrace();

                if (!LivrocApp.isOnline())
                {
                    return ("Error");
                }
            }

            // An online IO failure leaves result null, which also ends as "Error".
            if (result == null)
            {
                return ("Error");
            }

            try
            {
                res = LivrocApp.convertStreamToStringFast (result);
                result.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return ("Error");
            }

            // One pair gives one multipart part, named by the string below; post ignores the empty
            // value.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> (3);
            nameValuePairs.add (new BasicNameValuePair ("enctype='multipart/form-data'", ""));

            HttpResponse response = post (res, nameValuePairs, params[0]);

            // No response or no entity yields "error"; a failing body read yields "null".
            HttpEntity responseEntity = (response == null) ? null : response.getEntity();

            if (responseEntity != null)
            {
                try
                {
                    res = LivrocApp.convertStreamToStringFast (responseEntity.getContent());
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    return "null";
                }
            }
            else
            {
                res = "error";
            }

            return res;
        }

        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute (String result)
        {
            // The progress bar hides once every started upload has returned; resetting to 0 keeps
            // the count from going negative.
            totalupload--;

            if (totalupload <= 0)
            {
                totalupload = 0;
                progressBar = (ProgressBar) findViewById (R.id.progressBar);
                progressBar.setVisibility (View.INVISIBLE);
            }

            // The entry is marked done even when the upload failed, so it cannot block CheckAll
            // forever; such a photo just has no URL.
            uploadqueue.set (this.index, true);

            // "Error", "null" and "error" tell that the photo did not reach the server
            if (result.equals ("Error") || result.equals ("null") || result.equals ("error"))
            {
                Toast.makeText (main, R.string.ErrorBookPageAct, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Newlines, quotes and brackets are stripped from the JSON-style reply and the
                // rest is URL-encoded, so it becomes one item of the comma-separated urlImages
                // value with any comma encoded as %2C; e.g. ["abc def"] plus newline becomes
                // abc+def.
                result = result.replace ("\n", "").replace ("\"", "").replace ("[", "").replace ("]", "");

                try
                {
                    result = URLEncoder.encode (result, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // -1 appends; otherwise the URL is inserted at the replaced photo's former
                // position and later URLs shift back by one.
                if (subs == -1)
                {
                    UploadedImageUrl.add (result);
                }
                else
                {
                    UploadedImageUrl.insertElementAt (result, subs);
                }

                // The bitmap-to-URL entry lets a later delete or replace of this photo remove the
                // URL.
                uploadBitmap.put (bp, result);
            }

            // Buttons are re-checked now that this queue entry is done.
            CheckAll();
        }

        @Override
        protected void onPreExecute()
        {
        }
    }
}
