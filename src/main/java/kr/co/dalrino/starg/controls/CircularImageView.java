/*
 * Draws the ImageView's normal content through a circular clip centred in the padded area, then a
 * stroke ring on top.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import kr.co.dalrino.starg.R;

/**
 * ImageView clipped to a circle, with an optional ring of borderWidth pixels (0 = none) drawn over
 * the edge. The scale type is honoured inside the circle.
 */
public class CircularImageView extends ImageView
{
	int borderWidth = 0;
	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Path clipPath = new Path();

	public CircularImageView(Context context)
	{
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.bg_profile_border));
		// clipPath needs a software layer before API 18 (minSdk is 15)
		if(Build.VERSION.SDK_INT < 18)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setBorderWidth(int width)
	{
		borderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color)
	{
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
		// The circle fits the smaller content side; with no content area nothing is drawn, not
		// even the image.
		float radius = Math.min(w, h) / 2;
		if(radius <= 0)
			return;

		// The clip is saved and restored around super.onDraw so the ring below is drawn unclipped.
		int save = canvas.save();
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		if(borderWidth > 0)
		{
			// Width applied on each draw, since setBorderWidth only stores it.
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its path, so pulling the radius in by half the width keeps
			// the ring inside the circle: radius 50 and width 4 draw at 48, covering 46 to 50.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
