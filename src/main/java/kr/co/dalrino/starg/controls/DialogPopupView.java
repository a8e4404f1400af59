/*
 * A message popup shown through a LightPopupViewController, with optional OK and cancel buttons
 * and HTML-parsed title and message. Buttons and alignment must be set before getContentView runs,
 * since that is where visibility and captions are applied. Each close goes through handleOK or
 * handleCancel, which call the listener, mark hasFired and dismiss. A dismiss before either has
 * run is turned into a cancel.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalrino.starg.R;

public class DialogPopupView extends LightPopupView implements View.OnClickListener
{
	String message, title, okButtonText, cancelButtonText;
	DialogInterface.OnClickListener cancellistener, oklistener; 
	boolean hasCancelButton, hasOKButton, centerAlignment, hasFired;
	Button okButton, cancelButton;

	/**
	 * A one-shot static flag consumed by the next dialog whose content view is built.
	 */
	public static boolean temporaryCenterAlignment = false;
	
	public DialogPopupView(Context context, LightPopupViewController popupViewController, boolean cancellable, String title, String message) 
	{
		super(context, popupViewController);
		setCancellable(cancellable);
		this.message = message;
		this.title = title;
	}

	public void setOKButton(String caption, DialogInterface.OnClickListener listener)
	{
		okButtonText = caption;
		oklistener = listener;
		hasOKButton = true;
	}

	public void setCancelButton(String caption, DialogInterface.OnClickListener listener)
	{
		cancelButtonText = caption;
		cancellistener = listener;
		hasCancelButton = true;
	}

	public void setCenterAlignment(boolean centerAlignment)
	{
		this.centerAlignment = centerAlignment;
	}

	@Override
	public void handleBackgroundCancel() 
	{
		// A background cancel prefers the cancel path and falls back to OK. With neither button
		// set it does nothing.
		if(isCancellable)
		{
			if(hasCancelButton)
				handleCancel();
			else if(hasOKButton)
				handleOK();
		}
	}

	@Override
	protected View getContentView() 
	{
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_custom_dialog, null);

		TextView tv = ret.findViewById(R.id.text_title);
		tv.setText(Html.fromHtml(title));

		tv = ret.findViewById(R.id.text_message);
		tv.setText(Html.fromHtml(message));
		
		// one-shot center alignment requested for the next dialog only
		if(temporaryCenterAlignment)
		{
			centerAlignment = true;
			temporaryCenterAlignment = false;
		}
		
		// tv now refers to the message view, so only the message is centred.
		if(centerAlignment)
			tv.setGravity(Gravity.CENTER_HORIZONTAL);

		okButton = ret.findViewById(R.id.btn_ok); 
		okButton.setOnClickListener(this);
		okButton.setVisibility(hasOKButton ? View.VISIBLE : View.GONE);

		// A null caption keeps the layout's default button text.
		if(okButtonText != null)
			okButton.setText(okButtonText);

		cancelButton = ret.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);

		if(cancelButtonText != null)
			cancelButton.setText(cancelButtonText);

		return ret;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btn_ok:
			handleOK();
			break;

		case R.id.btn_cancel:
			handleCancel();
			break;
		}
	}

	void handleOK()
	{
		if(oklistener != null)
			oklistener.onClick(null, DialogInterface.BUTTON_POSITIVE);

		hasFired = true;
		dismiss();
	}

	void handleCancel()
	{
		if(cancellistener != null)
			cancellistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);

		hasFired = true;
		dismiss();
	}
	
	@Override
	public void dismiss() 
	{
		// An early dismiss calls the cancel listener even when no cancel button was set.
		if(hasFired)
			super.dismiss();
		else
			handleCancel();
	}
}
