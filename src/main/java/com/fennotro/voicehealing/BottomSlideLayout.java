/*
 * Holds the panel inflated from silde_layout at the bottom of the screen and slides it up into view
 * or down out of it. With auto slide down on, a panel that stays up and untouched for
 * AUTO_SLIDE_DOWN_DELAY milliseconds slides down by itself; every touch inside it restarts the wait.
 */
package com.fennotro.voicehealing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class BottomSlideLayout extends FrameLayout {
	public static final int AUTO_SLIDE_DOWN_DELAY = 10000;
	public static final int SLIDE_DURATION = 500;

	private View slideLayout;
	private boolean autoSlideDown = false;
	private final Runnable autoSlideDownRunnable = new Runnable() {
		public void run() {
			slideDown();
		}
	};

	public BottomSlideLayout(Context context) {
		super(context);
	}

	public BottomSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideLayout(View view) {
		slideLayout = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setAutoSlideDown(boolean autoSlideDown) {
		this.autoSlideDown = autoSlideDown;
		restartAutoSlideDown();
	}

	public void slideUp() {
		if (slideLayout.getVisibility() == View.VISIBLE) return;
		slideLayout.setVisibility(View.VISIBLE);
		slide(slideLayout.getHeight(), 0);
		restartAutoSlideDown();
	}

	public void slideDown() {
		removeCallbacks(autoSlideDownRunnable);
		if (slideLayout.getVisibility() != View.VISIBLE) return;
		// The parent keeps drawing a gone child while its animation runs, so it slides out of view.
		slide(0, slideLayout.getHeight());
		slideLayout.setVisibility(View.GONE);
	}

	private void slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(0, 0, fromY, toY);
		animation.setDuration(SLIDE_DURATION);
		slideLayout.startAnimation(animation);
	}

	private void restartAutoSlideDown() {
		removeCallbacks(autoSlideDownRunnable);
		if (autoSlideDown && slideLayout.getVisibility() == View.VISIBLE)
			postDelayed(autoSlideDownRunnable, AUTO_SLIDE_DOWN_DELAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch inside the panel puts off the automatic slide down.
		if (slideLayout != null && slideLayout.getVisibility() == View.VISIBLE && ev.getY() >= slideLayout.getTop())
			restartAutoSlideDown();
		return super.dispatchTouchEvent(ev);
	}
}
