/*
 * Home screen: builds a left sliding menu, wires the header and home tiles to other screens, and
 * keeps the header credit count in step with the shared login state in LivrocApp. Screens that
 * need an account go through openIfLoggedIn, which sends logged-out users to login instead. The
 * menu opens from its button or the hardware Menu key and toggles again when one of its items is
 * chosen.
 */
package com.dalvoria.livroc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class LivrocAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

	SlidingMenu menu;
	/**
	 * Held so the anonymous listeners below can pass the activity as a Context; inside them, this
	 * is the listener.
	 */
	LivrocAct main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.main);

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);

		@SuppressWarnings("deprecation") int mWidth = getWindowManager().getDefaultDisplay().getWidth();
		int w = (int) getResources().getDimension(R.dimen.titles_size);
		int mw = (int) getResources().getDimension(R.dimen.slidingmenu_offset);
		// The menu panel is made w + mw pixels wide: with a 1080 px screen, w = 300 and mw = 100,
		// the behind offset is 680 px. If the panel would not fit, the plain slidingmenu_offset
		// dimension is used as the offset instead.
		if (w + mw < mWidth) {
			menu.setBehindOffset(mWidth - w - mw);
		} else {
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);

		findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});

		findViewById(R.id.credit_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(main, CreditAct.class));
			}
		});

		findViewById(R.id.MainIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(main, LivrocAct.class);
				// If home already lies in the task, the screens above it are closed and that
				// instance receives the intent instead of a new one being created.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.button_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openIfLoggedIn(PreviewMsgAct.class);
			}
		});

		findViewById(R.id.HomeSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(main, SearchAct.class));
			}
		});

		findViewById(R.id.HomeSell).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openIfLoggedIn(SoldAct.class);
			}
		});

		showCredits();
	}

	/**
	 * When logged out, the requested screen is not opened at all; the dialog's button leads to
	 * login, and the user must tap again afterwards.
	 */
	void openIfLoggedIn(final Class<?> screen) {
		if (!LivrocApp.loggedIn) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(main);
			alertbox.setTitle(R.string.Warning);
			alertbox.setMessage(R.string.NotLoggedIn);
			alertbox.setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					startActivity(new Intent(main, LoginAct.class));
				}
			});
			alertbox.show();
		} else {
			startActivity(new Intent(main, screen));
		}
	}

	void showCredits() {
		if (LivrocApp.loggedIn) {
			((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
		}
	}

	/**
	 * On coming back, for instance once the login screen has finished, the credit count is read
	 * again because another screen may have changed it.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		main = this;
		showCredits();
		MenuListFragment.restarted(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemSelected(int position, float y) {
		menu.toggle();
	}
}
