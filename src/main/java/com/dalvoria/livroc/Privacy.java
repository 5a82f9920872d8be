/*
 * Shows a privacy page bundled with the app in a WebView, inside the same left sliding menu,
 * header icons and credit counter that the other activities use. onCreate sets things up in this
 * order: the layout, the sliding menu, click handlers for the home icon, the back button and the
 * credit link, then it loads the page and fills in the credit count if the user is logged in. The
 * hardware menu key and a selection in MenuListFragment both just toggle the sliding menu.
 */
package com.dalvoria.livroc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class Privacy extends FragmentActivity implements MenuListFragment.OnItemSelectedListener
{
    Privacy main;
    SlidingMenu menu;

	
    /**
     * Passes this activity to MenuListFragment.restarted each time it comes back from the stopped
     * state.
     */
    public void onRestart(){
		super.onRestart();
    	MenuListFragment.restarted(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;

	    // The hardware menu key opens or closes the sliding menu and is reported as handled. Every
	    // other key goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	menu.toggle();
	    	result = true;
	    }
	    else {
	    result = super.onKeyDown(keyCode, event);
	    }

	    return result;
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		main = this;
		setContentView(R.layout.help);
		
        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        Display display = getWindowManager().getDefaultDisplay();
        int mWidth = display.getWidth(); 
        int w = (int)main.getResources().getDimension(R.dimen.titles_size);
        int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);
        // When the screen is wider than the title size plus the menu offset, the leftover width
        // becomes the behind offset. For example, width 720, title 200 and offset 60 give 460.
        // Otherwise the offset dimension itself is used.
        if(w+mw< mWidth)
        	menu.setBehindOffset(mWidth-w-mw);
        else
        	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);
        
        
        TextView MainIcon = (TextView)findViewById(R.id.MainIcon);
    	MainIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(main, LivrocAct.class);
				// CLEAR_TOP with SINGLE_TOP goes back to an existing LivrocAct and finishes the
				// activities stacked above it, instead of opening a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);               	
			}
		});
        
		LinearLayout Back = (LinearLayout)findViewById(R.id.Back);
        Back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}        	
        });
        
        
        WebView webview = (WebView) findViewById(R.id.webview); 
        webview.loadUrl("file:///android_asset/privacy.html");
        // The WebView is transparent so the layout's own background shows behind the page.
        webview.setBackgroundColor(Color.TRANSPARENT);
        
        // start credit activity
        View tv_credit;
        tv_credit = findViewById(R.id.credit_msg);
        tv_credit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
	            intent.setClass(main, CreditAct.class);
	            startActivity(intent);
			}
		});
        
        // display user's credits
        if (LivrocApp.loggedIn) ((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
        
	}

	@Override
	public void onItemSelected(int position, float y) {
		menu.toggle();	
	}

}
