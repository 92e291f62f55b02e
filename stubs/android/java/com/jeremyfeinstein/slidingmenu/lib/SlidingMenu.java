// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a side panel laid over the activity's content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * attachToActivity moves the activity's content views into this layout and puts this layout in
 * their place. The menu sits in a panel of the behind width on the mode's side, over the content;
 * while it shows, a tap on the rest of the screen closes it. Nothing slides or fades.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout above;
	private final View scrim;
	private final FrameLayout behind;
	private View menu = null;
	private int mode = LEFT;
	private int behindWidth = LayoutParams.WRAP_CONTENT;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		scrim = new View(context);
		scrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(false);
			}
		});
		behind = new FrameLayout(context);
		behind.setClickable(true);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind);
		place();
		showMenu(false);
	}

	/** Both styles wrap the content view (android.R.id.content); the window decor is left alone. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		while( content.getChildCount() > 0 ) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, behind, false);
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	public void setMode(int mode) {
		this.mode = mode;
		place();
	}

	public void setBehindWidthRes(int dimenRes) {
		behindWidth = getResources().getDimensionPixelSize(dimenRes);
		place();
	}

	/** This stand-in has no drag gestures and no fade: the next three settings change nothing. */
	public void setTouchModeAbove(int mode) {
	}

	public void setTouchModeBehind(int mode) {
	}

	public void setFadeDegree(float degree) {
	}

	public void toggle() {
		toggle(true);
	}

	/** Shows the menu when hidden and hides it when shown; there is no animation either way. */
	public void toggle(boolean animate) {
		showMenu(!isMenuShowing());
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE;
	}

	private void showMenu(boolean show) {
		behind.setVisibility(show ? View.VISIBLE : View.GONE);
		scrim.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void place() {
		behind.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT,
				mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
	}
}
