/*
 * Single-line EditText with a drawable button in the right compound slot. The drawable comes from
 * the buttonEditTextDrawable attribute, or input_txt_del when that attribute is absent. A touch
 * release over the drawable's horizontal span calls the button listener. Other releases call the
 * click listener captured by the setOnClickListener override. Hiding the button removes the
 * drawable, and disabling it lowers its alpha.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import kr.co.dalrino.starg.R;

public class ButtonEditText extends EditText
{
	private Drawable mButtonDrawable;
	private View.OnClickListener mOnButtonClickListener;
	/**
	 * Holds the listener from the overridden setOnClickListener; it is called only from
	 * onTouchEvent, and only while the right drawable is shown.
	 */
	private View.OnClickListener mOnClickListener;

	public ButtonEditText(Context context) {
		this(context, null);
	}

	public ButtonEditText(Context context, AttributeSet attrs) {
		this(context, attrs,  android.R.attr.editTextStyle);
	}

	public ButtonEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		this.setLines(1);
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonEditText);

		int resourceId = typedArray.getResourceId(R.styleable.ButtonEditText_buttonEditTextDrawable, R.drawable.input_txt_del);
		if(mButtonDrawable == null){
			mButtonDrawable = getResources().getDrawable(resourceId);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they must be set to its
		// intrinsic size for it to draw.
		mButtonDrawable.setBounds(0, 0, mButtonDrawable.getIntrinsicWidth(), mButtonDrawable.getIntrinsicHeight());
		setButtonEnable(true);
		setButtonVisible(true);
		typedArray.recycle();;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// When the button is hidden, neither listener fires on a tap.
		if(getCompoundDrawables()[2] != null){
			if(event.getAction() == MotionEvent.ACTION_UP){
				// The hit area lies strictly between width − paddingRight − drawableWidth and
				// width − paddingRight. For example, width 300, padding 10 and drawable 40 give x
				// in (250, 290). Y is not checked.
				boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - mButtonDrawable.getIntrinsicWidth()) && (event.getX() < ((getWidth() - getPaddingRight())));
				if(tappedX && mOnButtonClickListener != null)
					mOnButtonClickListener.onClick(this);
				else if(mOnClickListener != null)
					mOnClickListener.onClick(this);
			}
		}
		// The base class still handles every event, which keeps cursor and focus behaviour.
		return super.onTouchEvent(event);
	}

	public void setButtonVisible(boolean show){
		mButtonDrawable.setVisible(show, false);
		setCompoundDrawables(null, null, show ? mButtonDrawable:null, null);
	}

	public void setOnButtonClickListener(OnClickListener listener){
		mOnButtonClickListener = listener;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Disabling sets alpha 70 and also removes the drawable, so the dim alpha only shows if
	 * setButtonVisible(true) is called afterwards.
	 */
	public void setButtonEnable(boolean enabled){
		if(enabled){
			mButtonDrawable.setAlpha(255);
		}else{
			mButtonDrawable.setAlpha(70);
		}
		setButtonVisible(enabled);
	}
}
