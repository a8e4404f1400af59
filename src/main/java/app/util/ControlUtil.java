/*
 * Helpers for filling views and animating them: setting text, images and compound drawables by
 * view id; fading, sliding and blinking views; and building layout params for system overlay
 * windows. Each animation helper starts a view animation and relies on the listener classes
 * declared here to act at the end. Depending on the helper, that means calling an
 * OnViewAnimationEnd callback, removing the view from its parent, or making it invisible. An
 * Animation holds only one listener, so a helper that needs both hiding and a callback wraps the
 * hide listener inside the callback listener.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import kr.co.dalrino.starg.global.Constants;

public class ControlUtil {
	
	/**
	 * Callback fired once a fade, slide or blink helper finishes.
	 */
	public interface OnViewAnimationEnd {		
		public void onViewAnimationEnd();
	}
	
	/**
	 * Base listener that stores an arbitrary object and leaves only onAnimationEnd to implement.
	 * The helpers below store their OnViewAnimationEnd callback in data and cast it back when the
	 * animation ends.
	 */
	public static abstract class SimpleAnimListener implements Animation.AnimationListener {
		protected Object data;
		
		public SimpleAnimListener() {			
		}
		
		public SimpleAnimListener(Object data) {
			this.data = data;
		}
		 
		@Override
		public void onAnimationStart(Animation animation) {			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}		
	}
	
	/**
	 * Detaches the animated view from its parent when the animation ends.
	 */
	public static class FadeOutRemoveAnimListener implements Animation.AnimationListener {
		View view;
		
		public FadeOutRemoveAnimListener(View view) {
			this.view = view;			
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// The animation is cleared before removal. A view with no parent is left where it is,
			// and the reference is dropped in either case.
			view.clearAnimation();
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {				
				parent.removeView(view);
			}
			
			view = null;
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}		
	}
	
	/**
	 * Ends an animation by making the view INVISIBLE, so it keeps its layout space. The reference
	 * is nulled after the first end, so later calls do nothing.
	 */
	static class HideAnimationListener implements Animation.AnimationListener {
		View view;
		
		public HideAnimationListener(View view) {
			this.view = view;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if (view != null) {
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
				view = null;
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {			
		}	
	}
	
	
	/**
	 * Null or empty text, as judged by TextUtil.isEmpty, is written as an empty string.
	 */
	public static void setTextView(Activity activity, int controlId, String textString) {
		TextView tv = activity.findViewById(controlId);
		if (TextUtil.isEmpty(textString))
			tv.setText("");
		else
			tv.setText(textString);
	}
	
	public static void setTextView(View view, int controlId, String textString) {
		TextView tv = view.findViewById(controlId);
		if (TextUtil.isEmpty(textString))
			tv.setText("");
		else
			tv.setText(textString);
	}

	/**
	 * An empty URL is passed in its String form instead of being parsed.
	 */
	public static void setPhotoImageView(SimpleDraweeView imageView, String url) {
		if (TextUtil.isEmpty(url)) 
			imageView.setImageURI("");
	    else
	    	imageView.setImageURI(Uri.parse(url));
	}
		
	/**
	 * Does nothing when no view with viewID is found.
	 */
	public static void setPhotoImageView(View view, int viewID, String url) {
		SimpleDraweeView imageView = view.findViewById(viewID);
		if (imageView != null) {
			 setPhotoImageView(imageView, url);
		}
	}

	/**
	 * Only the first entry is shown, turned into a full URL by Constants.getPhotoUrl; a null or
	 * empty array takes the empty-string branch.
	 */
	public static void setPhotoImageViewFromArray(SimpleDraweeView imageView, String [] photoArray) {
	
	    if (photoArray == null || photoArray.length == 0) 
	        imageView.setImageURI("");
	    else {
	    	Uri uri = Uri.parse(Constants.getPhotoUrl(photoArray[0]));
	    	imageView.setImageURI(uri);
	    }
	}
		
	public static void setImageView(View view, int controlId, int resId) {
		ImageView imageView = view.findViewById(controlId);
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}
	
	public static void setImageView(Activity activity, int controlId, int resId) {
		ImageView imageView = activity.findViewById(controlId);
		if (imageView != null) {
			imageView.setImageResource(resId);
		}
	}
	
	public static void setImageView(View view, int controlId, Bitmap bitmap) {
		ImageView imageView = view.findViewById(controlId);
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	// animations
	
	public static void fadeInView(View view, long duration) {
		// Starts at 20% opacity rather than 0. No fill-after is set, so when the animation ends
		// the view draws with its own alpha.
		AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);  
		anim.setDuration(duration);  
		view.startAnimation(anim); 
	}
	
	/**
	 * No fill-after is set, so once the fade ends the view draws at its own alpha again unless the
	 * callback hides or removes it.
	 */
	public static void fadeOutView(View view, long duration, final OnViewAnimationEnd listener) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(duration);  
        anim.setAnimationListener(new SimpleAnimListener(listener) {
        	public void onAnimationEnd(Animation animation) {
        		if (data != null) {
        			((OnViewAnimationEnd)data).onViewAnimationEnd();
        		}        		
        	}
        });     
        view.startAnimation(anim);     
	}
	
	public static void fadeOutAndRemoveView(View view, long duration, long delay) {
		// Raising the view first keeps it drawn above its siblings during the delay and the fade.
		view.bringToFront();
		FadeOutRemoveAnimListener animlistener = new FadeOutRemoveAnimListener(view);
		
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);  
        anim.setDuration(duration);  
        // The view stays fully visible while the delay passes, before the fade starts.
        anim.setStartOffset(delay);        
        anim.setAnimationListener(animlistener);
        view.startAnimation(anim);       
	}

	public static void fadeOutAndHideView(View view, long duration, long delay) {
		view.bringToFront();
		HideAnimationListener animlistener = new HideAnimationListener(view);
		
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);  
        anim.setDuration(duration);  
        anim.setStartOffset(delay);        
        anim.setAnimationListener(animlistener);
        view.startAnimation(anim);        
	}

	
	public static HideAnimationListener createHideAnimationListener(View view) {
		return new HideAnimationListener(view);
	}
	
	/**
	 * With isMenuShowing true, the view is made visible and slides from the offset back to its
	 * place while fading in. With false, it slides from its place to the offset while fading out
	 * and is made INVISIBLE at the end. Offsets are fractions of the view's own size, so xPos -1.0
	 * means one full width to the left. Both parts run for 400 ms after the delay.
	 */
	public static void moveAndHideView(boolean isMenuShowing, View view, float xPos, float yPos, long delay) {
		
		// create animation container
		AnimationSet animSet = new AnimationSet(true);		
		
		// alpha animation
		AlphaAnimation alphaAnim;
		alphaAnim = new AlphaAnimation(isMenuShowing ? 0.0f : 1.0f, isMenuShowing ? 1.0f : 0.0f);
		alphaAnim.setDuration(400);
		alphaAnim.setStartOffset(delay);
		
		animSet.addAnimation(alphaAnim);		
		
		// move animation
		TranslateAnimation anim;
		
		if (isMenuShowing) {
			// The view must be visible before the animation starts, or nothing is drawn while it
			// fades in.
			view.setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(
	    		Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, yPos, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setInterpolator(new AccelerateInterpolator());
		} else {
			anim = new TranslateAnimation(
		    		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, xPos,
		            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, yPos);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(createHideAnimationListener(view));
		}
		
		anim.setDuration(400);	
		anim.setStartOffset(delay);
		
		animSet.addAnimation(anim);				
		view.startAnimation(animSet);				
	}
	
	public static void moveAndHideView(boolean isMenuShowing, View view, float xPos, float yPos) {
		moveAndHideView(isMenuShowing, view, xPos, yPos, 0);
	}

	public static void moveAndHideView(boolean isMenuShowing, View view, float x, float y, final OnViewAnimationEnd listener) {
		// Uses the same 400 ms as the delay-based overload, with no delay.
		moveAndHideView(isMenuShowing, view, x, y, 400, listener);
	}
	
	/**
	 * Works like the delay-based variant, but with a caller-given duration, no delay, the alpha
	 * kept after the end, and an optional callback.
	 */
	public static void moveAndHideView(boolean isMenuShowing, View view, float xPos, float yPos, long duration, final OnViewAnimationEnd listener) {
		
		// create animation container
		AnimationSet animSet = new AnimationSet(true);		
				
		// alpha animation
		AlphaAnimation alphaAnim;
		alphaAnim = new AlphaAnimation(isMenuShowing ? 0.0f : 1.0f, isMenuShowing ? 1.0f : 0.0f);
		alphaAnim.setDuration(duration);
		// Asks for the final alpha to be kept after the end, opaque when showing and transparent
		// when hiding.
		alphaAnim.setFillAfter(true);
		
		animSet.addAnimation(alphaAnim);		
		
		// move animation
		TranslateAnimation anim;
		// Created only when hiding, and held in a final local so the callback listener below can
		// still run it.
		final HideAnimationListener hideListener = isMenuShowing ? null : createHideAnimationListener(view);
		
		if (isMenuShowing) {
			view.setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(
	    		Animation.RELATIVE_TO_SELF, xPos, Animation.RELATIVE_TO_SELF, 0.0f,
	            Animation.RELATIVE_TO_SELF, yPos, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setInterpolator(new AccelerateInterpolator());
		} else {
			anim = new TranslateAnimation(
		    		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, xPos,
		            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, yPos);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(hideListener);
		}
		
		// set animation listener
		if (listener != null) {
			// This replaces the hide listener set above, because an Animation keeps only one
			// listener. The wrapper therefore calls hideListener first and then the callback, so
			// the view is already INVISIBLE when the callback runs.
			anim.setAnimationListener(new SimpleAnimListener(listener) {
	        	public void onAnimationEnd(Animation animation) {
	        		if (hideListener != null) {
	        			hideListener.onAnimationEnd(animation);
	        		}
	        		if (data != null) {
	        			((OnViewAnimationEnd)data).onViewAnimationEnd();
	        		}        		
	        	}
	        });     			
		}
		
		anim.setDuration(duration);			
		animSet.addAnimation(anim);		
				
		view.startAnimation(animSet);				
	}
	
	/**
	 * Fades the view out and back in, 500 ms each, inside one set: the fade-out runs from 0 to 500
	 * ms and the fade-in from 500 to 1000 ms.
	 */
	public static void blinkView(View view, final OnViewAnimationEnd listener) {
		long startOffset = 0;
		long animTime = 500;
		
		AnimationSet animSet = new AnimationSet(true);		
		
		// alpha animation
		AlphaAnimation anim0;
		anim0 = new AlphaAnimation(1.0f, 0.0f);
		anim0.setDuration(animTime);
		anim0.setStartOffset(startOffset);
		// Moves the offset so the fade-in starts exactly when the fade-out ends.
		startOffset += animTime;
		
		animSet.addAnimation(anim0);		

		anim0 = new AlphaAnimation(0.0f, 1.0f);
		anim0.setDuration(animTime);
		anim0.setStartOffset(startOffset);

		// Attached to the second part so the callback fires after the whole blink. A null listener
		// is allowed and simply skipped.
		anim0.setAnimationListener(new SimpleAnimListener(listener) {
        	public void onAnimationEnd(Animation animation) {
        		if (data != null) {
        			((OnViewAnimationEnd)data).onViewAnimationEnd();
        		}        		
        	}
        });     			

		animSet.addAnimation(anim0);		
				
		view.startAnimation(animSet);						
	}
	
	/**
	 * Builds wrap-content params for a system window placed at x, y from the top-left corner; the
	 * window never takes focus. FLAG_NOT_TOUCHABLE is added for the system-overlay type always,
	 * and for the phone type only when notTouchable is true. So isTypePhone true with notTouchable
	 * false is the only combination that gives a touchable window.
	 */
	public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, boolean notTouchable, boolean isTypePhone) {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				isTypePhone ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| (!isTypePhone || notTouchable ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0)
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = x;
		wmParams.y = y;
		return wmParams;
	}

	/**
	 * Same flags and placement as the wrap-content overload, with an explicit width w and height
	 * h.
	 */
	public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, int w, int h, boolean notTouchable, boolean isTypePhone) {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				w,h,isTypePhone ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| (!isTypePhone || notTouchable ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0)
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;

		wmParams.x = x;
		wmParams.y = y;
		return wmParams;
	}

	/**
	 * A resId of 0 clears all four compound drawables. Otherwise the icon gets its intrinsic size
	 * as bounds, which setCompoundDrawables needs, and goes on the left or the right with the
	 * other sides cleared.
	 */
	public static void setTextViewDrawable(Context context, TextView textView, int resId, boolean left) {
		if (resId == 0) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable icon = ImageUtil.getDrawable(context, resId);
			int height = icon.getIntrinsicHeight();
			int width = icon.getIntrinsicWidth();
			icon.setBounds(0, 0, width , height);
			if (left) 
				textView.setCompoundDrawables(icon, null, null, null);
			else
				textView.setCompoundDrawables(null, null, icon, null);
		}
	}
	
	/**
	 * Same as the resource overload, with a null drawable clearing all sides; the drawable's
	 * bounds are changed in place.
	 */
	public static void setTextViewDrawable(Context context, TextView textView, Drawable drawable, boolean left) {
		if (drawable == null) {
			textView.setCompoundDrawables(null, null, null, null);
		} else {
			int height = drawable.getIntrinsicHeight();
			int width = drawable.getIntrinsicWidth();
			drawable.setBounds(0, 0, width , height);
			if (left) 
				textView.setCompoundDrawables(drawable, null, null, null);
			else
				textView.setCompoundDrawables(null, null, drawable, null);
		}
	}
	
	/**
	 * Looks up the TextView by id first and does nothing when it is missing.
	 */
	public static void setTextViewDrawable(Context context, View view, int controlId, int resId, boolean left) {
		TextView textView = view.findViewById(controlId);
		if (textView != null) {
			if (resId == 0) {
				textView.setCompoundDrawables(null, null, null, null);
			} else {
				Drawable icon = ImageUtil.getDrawable(context, resId);
				int height = icon.getIntrinsicHeight();
				int width = icon.getIntrinsicWidth();
				icon.setBounds(0, 0, width , height);
				if (left)
					textView.setCompoundDrawables(icon, null, null, null);
				else
					textView.setCompoundDrawables(null, null, icon, null);
			}
		}
	}
	
}
