/*
 * Keeps a stack of in-window popup views over the activity given by the subclass. Adding a view
 * attaches it full-size to the content and pushes it, so the last element is the top.
 * isCancellable and dismissTopPopupView act on that top view. dismissPopupView detaches a view and
 * drops it from the stack.
 */
package kr.co.dalrino.starg.controls;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class BasePopupController implements LightPopupViewController
{
	protected ArrayList<LightPopupView> popupViews = new ArrayList<LightPopupView>();

	@Override
	public void addPopupView(LightPopupView view) 
	{
		getActivity().addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		popupViews.add(view);
	}

	@Override
	public void dismissAllPopupView() 
	{
		int count = popupViews.size();

		// Walks from the top down, so a view that removes itself from the list does not shift the
		// indexes still to be visited. The clear afterwards drops any view that stayed in the
		// list.
		for(int i = count-1; i >= 0; i--)
		{
			LightPopupView popupView = popupViews.get(i);
			popupView.handleBackgroundCancel();
		}

		popupViews.clear();
	}

	@Override
	public void dismissPopupView(LightPopupView view) 
	{
		// The view may already be detached, in which case only the list entry is removed.
		ViewGroup parent = (ViewGroup)view.getParent();
		if (parent != null)
			parent.removeView(view);

		popupViews.remove(view);
	}

	@Override
	public boolean hasPopupView() 
	{
		return popupViews.size() > 0;
	}

	public boolean isCancellable()
	{
		int count = popupViews.size();

		if(count == 0)
			return false;

		LightPopupView v = popupViews.get(count - 1);
		return v.isCancellable();
	}

	@Override
	public boolean dismissTopPopupView() 
	{
		int count = popupViews.size();

		if(count == 0)
			return false;

		LightPopupView v = popupViews.get(count - 1);
		// Only asks the top view to cancel, and returns true even if that view ignores the
		// request.
		v.handleBackgroundCancel();

		return true;
	}
}
