/*
 * A ScrollView whose touch interception a settable handler can veto for each event.
 */
package com.zalvito.memegram.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BlockingScrollView extends ScrollView {

	private ScrollBlockHandler blockHandler;

	public BlockingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no handler, ScrollView decides as usual; a blocked event returns false so child
		// views keep it.
		if (blockHandler == null || !blockHandler.isScrollBlocked(ev)) {
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception ignored) {}
		}
		return false;
	}

	public void setBlockHandler(ScrollBlockHandler blockHandler) {
		this.blockHandler = blockHandler;
	}

	public interface ScrollBlockHandler {

		boolean isScrollBlocked(MotionEvent event);
	}
}
