/*
 * Draws a row of dots sized from screen density, one per adapter page, and keeps the highlighted
 * dot in step with the pager through the page-change listener. setViewPager attaches this view and
 * reads the current page; onMeasure and onDraw both take the count from getPageCount and space the
 * dots one radius apart.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager: the current page in the fill colour, the others in the page
 * colour, each outlined in the stroke colour. Follows the pager's page changes by itself.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
	ViewPager viewPager;
	int currentPage;
	float radius, strokeWidth;
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context)
	{
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Radius 3.5dp with a 1dp stroke; at density 2 that is 7px and 2px.
		radius = 3.5f * density;
		strokeWidth = density;
		fillPaint.setColor(0xFFFFFFFF);
		pagePaint.setColor(0x80FFFFFF);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		// Transparent stroke by default, so onDraw skips the outline until setStrokeColor gives a
		// colour with non-zero alpha.
		strokePaint.setColor(0);
	}

	public void setViewPager(ViewPager pager)
	{
		// The same pager again does nothing, so the listener is never added twice.
		if(viewPager == pager)
			return;

		// Detached from the old pager so it stops driving this view.
		if(viewPager != null)
			viewPager.removeOnPageChangeListener(this);

		viewPager = pager;
		if(pager != null)
		{
			pager.addOnPageChangeListener(this);
			currentPage = pager.getCurrentItem();
		}
		// Laid out again because the page count, and with it the width, may have changed.
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int item)
	{
		if(viewPager != null)
			viewPager.setCurrentItem(item);

		// Set here too, because with no pager no onPageSelected call will arrive.
		currentPage = item;
		invalidate();
	}

	public void setFillColor(int color)
	{
		fillPaint.setColor(color);
		invalidate();
	}

	public void setPageColor(int color)
	{
		pagePaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color)
	{
		strokePaint.setColor(color);
		invalidate();
	}

	int getPageCount()
	{
		// No pager or no adapter means no dots: onMeasure then asks for padding only and onDraw
		// draws nothing.
		if(viewPager == null || viewPager.getAdapter() == null)
			return 0;

		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getPageCount();
		float diameter = 2 * radius + strokeWidth;
		// Each dot takes 2r plus the stroke and one radius separates neighbours; radius 7, stroke
		// 2 and 3 pages give 3 × 16 + 2 × 7 = 62px plus padding.
		int w = (int)Math.ceil(getPaddingLeft() + getPaddingRight() + count * diameter + Math.max(0, count - 1) * radius);
		int h = (int)Math.ceil(getPaddingTop() + getPaddingBottom() + diameter);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = getPageCount();
		if(count == 0)
			return;

		// Centre-to-centre step is one diameter plus the radius gap, and the row is centred in the
		// content width: width 62 and step 23 start x at (62 − 46) / 2 = 8, half a diameter in.
		float step = 3 * radius + strokeWidth;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (width - (count - 1) * step) / 2;
		float y = getPaddingTop() + height / 2;
		// Alpha byte of the stroke colour; fully transparent skips the outline pass.
		boolean hasStroke = (strokePaint.getColor() >>> 24) != 0;

		for(int i = 0; i < count; i++, x += step)
		{
			canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : pagePaint);
			if(hasStroke)
				canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
