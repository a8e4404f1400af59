package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable PhotoView pages: a pinch can leave ViewPager with a pointer index out of
 * range, and the IllegalArgumentException it throws is swallowed instead of crashing.
 */
public class HackyViewPager extends ViewPager
{
	public HackyViewPager(Context context)
	{
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch(IllegalArgumentException e)
		{
			// The event is reported as not intercepted, so the gesture goes on to the page.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onTouchEvent(ev);
		}
		catch(IllegalArgumentException e)
		{
			// The event is reported as not handled instead of propagating the exception.
			return false;
		}
	}
}
