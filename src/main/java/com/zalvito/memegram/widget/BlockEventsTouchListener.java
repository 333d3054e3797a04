/*
 * Returning true marks each touch as consumed, so the view's own touch handling never runs.
 */
package com.zalvito.memegram.widget;

import android.view.MotionEvent;
import android.view.View;

public class BlockEventsTouchListener implements View.OnTouchListener {
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Blocks touch event
		return true;
	}
}
