/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no
 * package registry serves. A small working sliding menu with only the members the screens
 * call: it takes over the activity's content, holds the menu layout behind it and shows or
 * hides that menu on toggle().
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout above;
	private final FrameLayout behind;
	private Activity activity;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		behind = new FrameLayout(context);
		behind.setBackgroundColor(0xFFF1F1F1);
		behind.setVisibility(View.GONE);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// The menu is always on the left and opens by toggle(); shadows, fading and touch modes are not drawn.
	public void setMode(int mode) {}

	public void setTouchModeAbove(int touchMode) {}

	public void setShadowWidthRes(int resId) {}

	public void setShadowDrawable(int resId) {}

	public void setFadeDegree(float degree) {}

	public void setBehindOffset(int offset) {
		((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
	}

	public void setBehindOffsetRes(int resId) { setBehindOffset(getResources().getDimensionPixelSize(resId)); }

	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		// The activity's own inflater, with the activity as its factory, so that fragments
		// declared in the menu layout are created by the activity.
		LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(activity);
		inflater.setFactory(activity);
		behind.removeAllViews();
		inflater.inflate(layoutRes, behind, true);
	}

	public void toggle() {
		behind.setVisibility(behind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
