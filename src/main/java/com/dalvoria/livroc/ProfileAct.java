/*
 * Profile screen for the logged-in user. It sets up the same sliding menu and header as home,
 * shows name, contact details and credits from LivrocApp's static fields, and offers redeeming a
 * code and logging out. Logging out empties every account field, saves them, and returns to a
 * freshly created home screen.
 */
package com.dalvoria.livroc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class ProfileAct extends FragmentActivity implements MenuListFragment.OnItemSelectedListener {

	SlidingMenu menu;
	ProfileAct main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		setContentView(R.layout.profile);

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);

		@SuppressWarnings("deprecation") int mWidth = getWindowManager().getDefaultDisplay().getWidth();
		int w = (int) getResources().getDimension(R.dimen.titles_size);
		int mw = (int) getResources().getDimension(R.dimen.slidingmenu_offset);
		// The panel gets w + mw pixels when the screen is wider than that; otherwise the
		// slidingmenu_offset dimension is used as the offset.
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
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		findViewById(R.id.button_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(main, PreviewMsgAct.class));
			}
		});

		findViewById(R.id.profile_redeem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(main, RedeemAct.class));
			}
		});

		findViewById(R.id.profile_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LivrocApp.loggedIn = false;
				LivrocApp.My_Id = "";
				LivrocApp.My_Pass = "";
				LivrocApp.My_Session = "";
				LivrocApp.My_Name = "";
				LivrocApp.My_Url = "";
				LivrocApp.My_Phone = "";
				LivrocApp.My_Email = "";
				LivrocApp.My_Credit = 0;
				// Saving the emptied fields means the next start reads an empty session and begins
				// logged out.
				LivrocApp.SaveData();

				// Home is opened anew, so that its menu shows Login again
				Intent i = new Intent(main, LivrocAct.class);
				// Without SINGLE_TOP, an existing home instance is closed and built again, so its
				// onCreate runs once more.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// Closes the profile even when no home instance lay beneath it in the task.
				finish();
			}
		});

		showProfile();
	}

	/**
	 * Reads only the static fields, so it shows whatever the last login, redeem or logout left
	 * there; the credits label uses fixed text, not a resource.
	 */
	void showProfile() {
		((TextView) findViewById(R.id.profile_name)).setText(LivrocApp.My_Name);
		((TextView) findViewById(R.id.profile_email)).setText(LivrocApp.My_Email);
		((TextView) findViewById(R.id.profile_phone)).setText(LivrocApp.My_Phone);
		((TextView) findViewById(R.id.profile_credits)).setText("Crediti: " + LivrocApp.My_Credit);
		((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Refreshed on return, so credits gained on the redeem screen show up here.
		showProfile();
		MenuListFragment.restarted(this);
	}

	@Override
	public void onItemSelected(int position, float y) {
		menu.toggle();
	}
}
