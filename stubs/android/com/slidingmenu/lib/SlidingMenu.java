/*
 * STAND-IN for the SlidingMenu library, which no registry serves. Only what the app calls, doing
 * the real work: the menu view lies behind the activity's content, a swipe to the right opens it
 * (from the left edge, or from anywhere in full-screen touch mode), and a swipe to the left or a
 * tap on the content still showing closes it again.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Opens with a swipe that starts at the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Opens with a swipe that starts anywhere. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final int margin;
	private final int behindOffset;
	private final int touchSlop;

	private View menu;
	private View content;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	private float downX;
	private float downTranslation;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		margin = (int) (48 * density);
		// Fixed at 60dp with no setter, while the library lets setBehindOffset choose the offset.
		behindOffset = (int) (60 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Inflates the menu that lies behind the content. */
	public void setMenu(int layoutId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		menu.setVisibility(View.INVISIBLE);
		addView(menu, 0, params);
	}

	/** Moves the activity's content above the menu, and this view into the activity. */
	public void attachToActivity(Activity activity) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		if (content.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			content.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		addView(content);
		parent.addView(this);
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public boolean isMenuShowing() {
		return content.getTranslationX() > 0;
	}

	public void showMenu() {
		slideTo(getWidth() - behindOffset);
	}

	public void showContent() {
		slideTo(0);
	}

	/**
	 * Jumps at once, while the library's showMenu and showContent scroll the content with an
	 * animation.
	 */
	private void slideTo(float x) {
		content.setTranslationX(Math.max(0, Math.min(x, getWidth() - behindOffset)));
		menu.setVisibility(isMenuShowing() ? View.VISIBLE : View.INVISIBLE);
	}

	/** A touch on the content while the menu shows, or one that may open the menu. */
	private boolean ours() {
		return isMenuShowing() ? downX >= downTranslation
				: touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downTranslation = content.getTranslationX();
			dragging = false;
			return isMenuShowing() && ours();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (ours() && (isMenuShowing() ? dx < -touchSlop : dx > touchSlop)) {
				dragging = true;
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onInterceptTouchEvent(ev);
			return ours();
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				onInterceptTouchEvent(ev);
			}
			if (dragging) {
				slideTo(downTranslation + ev.getX() - downX);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				slideTo(content.getTranslationX() > (getWidth() - behindOffset) / 2 ? getWidth() : 0);
			} else if (isMenuShowing()) {
				showContent();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
