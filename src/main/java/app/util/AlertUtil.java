/*
 * Builds and shows popup dialogs on a BaseActivity: OK-only alerts, OK/Cancel alerts, a text-entry
 * alert, and a single shared loading indicator. Every dialog overload funnels into one
 * full-argument method. That method constructs the popup with the activity's popupController, sets
 * up its buttons, calls show() and returns the popup so the caller keeps a handle on it. The
 * loading indicator lives in a static field, so showProgress and hideProgress pair up across the
 * whole process rather than per activity.
 */
package app.util;

import android.content.DialogInterface;
import android.view.ViewGroup;

import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.DialogPopupView;
import kr.co.dalrino.starg.controls.EditDialogPopupView;
import kr.co.dalrino.starg.controls.LoadingPopupView;

public class AlertUtil {
	
	/**
	 * Callback for the text-entry alert. Its tag and data arguments mirror the tag and data that
	 * showAlertEdit passes to setAdditionalInfo, so one listener can tell several edit dialogs
	 * apart.
	 */
	public interface OnAlertEditResult {
		public void onAlertEditResult(int tag,Object data, String newString);
		public void onAlertEditCancelled(int tag,Object data);
	}
	
	/**
	 * The one loading popup currently shown, or null; it is shared by all activities.
	 */
	static LoadingPopupView loadingPopupView  = null;

	public static DialogPopupView showAlertOK(BaseActivity activity, String message) {
		return showAlertOK(activity, true, message, null, null);
	}
	
	public static DialogPopupView showAlertOK(BaseActivity activity, String message, DialogInterface.OnClickListener okClickListener) {
		return showAlertOK(activity, true, message, null, okClickListener);
	}

	/**
	 * Passes an empty title to the popup constructor, so OK-only alerts carry just a message.
	 * okButtonText and okClickListener go straight to setOKButton, nulls included.
	 */
	public static DialogPopupView showAlertOK(BaseActivity activity, boolean cancelable, String message, String okButtonText, DialogInterface.OnClickListener okClickListener) {
		DialogPopupView popupView = new DialogPopupView(activity, activity.popupController, cancelable, "", message);
		popupView.setOKButton(okButtonText, okClickListener);
		popupView.show();
		return popupView;
	}
	
	public static DialogPopupView showAlertConfirm(BaseActivity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return showAlertConfirm(activity, true, "", message, null, null, okListener, cancelListener);
	}
	
	public static DialogPopupView showAlertConfirm(BaseActivity activity, String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return showAlertConfirm(activity, true, title, message, null, null, okListener, cancelListener);
	}

	public static DialogPopupView showAlertConfirm(BaseActivity activity, boolean cancelable, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
		return showAlertConfirm(activity, cancelable, "", message, okButtonText, cancelButtonText, okClickListener, cancelClickListener);
	}
	/**
	 * Both buttons are set up before show(), so the popup is complete when it first appears.
	 */
	public static DialogPopupView showAlertConfirm(BaseActivity activity, boolean cancelable, String title, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
		DialogPopupView popupView = new DialogPopupView(activity, activity.popupController, cancelable, title, message);
		popupView.setOKButton(okButtonText, okClickListener);
		popupView.setCancelButton(cancelButtonText, cancelClickListener);
		popupView.show();
		return popupView;
	}

	/**
	 * Returns the existing indicator when one is already up, even if it was created for another
	 * activity, so repeated calls never stack popups and a single hideProgress call removes it. A
	 * new indicator is created with cancelable set to false.
	 */
	public static LoadingPopupView showProgress(BaseActivity activity) {
		if (loadingPopupView != null) 
			return loadingPopupView;
		
		loadingPopupView = new LoadingPopupView(activity, activity.popupController, false);
		loadingPopupView.show();
		return loadingPopupView;
	}
	
	/**
	 * Any Throwable from dismiss is swallowed and the field is cleared anyway, so the next
	 * showProgress builds a fresh popup. Calling this with nothing shown does nothing.
	 */
	public static void hideProgress() {
		if (loadingPopupView != null) {
			try {
				loadingPopupView.dismiss();
			} catch (Throwable e) {
			}
			loadingPopupView = null;
		}
	}
	
	/**
	 * Returns the popup typed as ViewGroup, with tag 0, null data and null button texts.
	 */
	public static ViewGroup showAlertEdit(BaseActivity activity, String message, String desc, String defaultText, String hint, OnAlertEditResult listener) {
	 return showAlertEdit(activity, message, desc, defaultText, hint, listener, 0, null, null, null);
	}
	
	public static EditDialogPopupView showAlertEdit(BaseActivity activity, String message, String desc, String defaultText, String hint, OnAlertEditResult listener, int tag, Object data, String okButtonText, String cancelButtonText) {
		EditDialogPopupView popupView = new EditDialogPopupView(activity, activity.popupController, true,  message);
		popupView.setEditInfo(desc, defaultText, hint, listener, okButtonText, cancelButtonText);
		popupView.setAdditionalInfo(tag, data);
		popupView.show();
		return popupView;
	}
}
