/*
 * Help screen that shows the bundled terms.html asset in a WebView, inside the app's left sliding
 * menu and with the shared back, home and credits buttons. onCreate builds the menu; the menu key
 * and a menu pick both toggle it, and onRestart tells MenuListFragment that the screen has come
 * back.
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

public class Help extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

	Help main;
	SlidingMenu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		main = this;

		setContentView(R.layout.help);

		// Menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// A swipe anywhere on the content can open the menu.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation") int mWidth = display.getWidth();
		final int w = (int) main.getResources().getDimension(R.dimen.titles_size);
		final int mw = (int) main.getResources().getDimension(R.dimen.slidingmenu_offset);
		// The menu becomes w + mw wide when the display is wider than that. For example, 800 px
		// with w = 300 and mw = 100 gives a 400 px behind offset; a narrower display uses the
		// slidingmenu_offset resource.
		if (w + mw < mWidth) {
			menu.setBehindOffset(mWidth - w - mw);
		} else {
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);

		final LinearLayout Back = (LinearLayout) findViewById(R.id.Back);
		Back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				main.finish();
			}
		});

		final TextView MainIcon = (TextView) findViewById(R.id.MainIcon);
		MainIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(main, LivrocAct.class);
				// Returns to the existing home activity and drops the screens above it, instead of
				// opening a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				main.startActivity(intent);

			}
		});

		final WebView webview = (WebView) findViewById(R.id.webview);

		// Loaded from the APK's assets folder, so no network is needed.
		webview.loadUrl("file:///android_asset/terms.html");

		// Transparent so the page shows over the layout's own background instead of the WebView's
		// default white.
		webview.setBackgroundColor(Color.TRANSPARENT);

		// Credits button
		View creditButton = findViewById(R.id.credit_msg);
		creditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(main, CreditAct.class);
				startActivity(intent);
			}
		});

		// When logged out, the credit view keeps whatever text the layout defines.
		if (LivrocApp.loggedIn) {
			final TextView credit = (TextView) findViewById(R.id.tv_user_credits);
			credit.setText(String.valueOf(LivrocApp.My_Credit));
		}
	}

	public void onRestart() {
		super.onRestart();
		MenuListFragment.restarted(Help.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The menu key is consumed here to toggle the menu; other keys, including Back, keep their
		// default behaviour.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onItemSelected(int position, float y) {

			menu.toggle();

	}
}
