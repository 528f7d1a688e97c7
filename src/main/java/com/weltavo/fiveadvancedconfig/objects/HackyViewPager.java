/*
 * Subclasses ViewPager only to guard its touch-interception check. Paging, scrolling and the rest
 * of touch handling are unchanged.
 */
package com.weltavo.fiveadvancedconfig.objects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ViewPager of the image pager. A pinch on a PhotoView page can reach the pager with a
 * pointer index it no longer holds; that touch is dropped instead of crashing.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false means the pager doesn't take this event, so it goes on to the page's
			// own view as usual.
			return false;
		}
	}
}
