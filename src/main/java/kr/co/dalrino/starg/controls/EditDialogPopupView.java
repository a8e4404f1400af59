/*
 * A text-entry popup. setEditInfo supplies the description, initial text, placeholder, listener
 * and captions, and setAdditionalInfo supplies a tag and data that are handed back to the
 * listener. getContentView builds a single-line input limited to maxTextLength that strips a
 * leading space. OK is enabled only while the input is non-empty. OK and cancel hide the keyboard,
 * dismiss, and then notify the listener. A dismiss that neither has preceded becomes a cancel.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AlertUtil;
import app.util.SimpleTextWatcher;

import kr.co.dalrino.starg.R;

public class EditDialogPopupView extends LightPopupView implements View.OnClickListener
{
	String message, desc, initialText, placeholder, okButtonText, cancelButtonText;

	/**
	 * Static and shared by every instance; it is read each time a content view is built, so a
	 * change affects dialogs built later.
	 */
	static int maxTextLength = 8;
	
	Button okButton;
	Button cancelButton;
	AlertUtil.OnAlertEditResult editListener;
	EditText editInput;
	boolean hasFired;

	int viewTag;
	Object viewData;

	
	public static void setMaxTextLength(int length)
	{
		maxTextLength = length;
	}
	

	public EditDialogPopupView(Context context, LightPopupViewController popupViewController, boolean cancellable, String message)
	{
		super(context, popupViewController);

		setCancellable(cancellable);
		this.message = message;
	}

	public void setEditInfo(String desc, String initialText, String placeholder, AlertUtil.OnAlertEditResult listener, String okTitle, String cancelTitle)
	{
		this.desc = desc;
		this.initialText = initialText;
		this.placeholder = placeholder;
		this.editListener = listener;
		this.okButtonText = okTitle;
		this.cancelButtonText = cancelTitle;
	}

	public void setAdditionalInfo(int tag, Object data)
	{
		this.viewTag = tag;
		this.viewData = data;
	}

	@Override
	public void handleBackgroundCancel()
	{
		if(isCancellable)
		{
			handleCancel();
		}
	}

	@Override
	protected View getContentView()
	{
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_custom_edit_dialog, null);

		TextView tv = ret.findViewById(R.id.text_message);
		tv.setText(Html.fromHtml(message));

		// A null description hides the description row.
		if(desc == null)
		{
			tv = ret.findViewById(R.id.text_desc);
			tv.setVisibility(View.GONE);
		}
		else
		{
			tv = ret.findViewById(R.id.text_desc);
			tv.setText(Html.fromHtml(this.desc));
		}

		okButton = ret.findViewById(R.id.btn_ok); 
		okButton.setOnClickListener(this);
		if(okButtonText != null)
			okButton.setText(okButtonText);

		cancelButton = ret.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		if(cancelButtonText != null)
			cancelButton.setText(cancelButtonText);

		editInput = ret.findViewById(R.id.edit_input);
		editInput.setSingleLine();
		// The watcher and length filter are installed after this setText, so neither acts on the
		// initial text.
		editInput.setText(initialText);
		editInput.setHint(placeholder);

		editInput.addTextChangedListener(new SimpleTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// setText re-triggers this watcher, so several leading spaces are removed one per
				// pass. For example, "  ab" becomes " ab" and then "ab".
				String str = s.toString();

				// strip a leading space
				if(str.startsWith(" "))
					editInput.setText(str.substring(1));

				updateOKEnable();
			}
		});

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxTextLength);
		editInput.setFilters(filterArray);

		// Sets OK for the initial text, which the watcher did not see.
		updateOKEnable();

		return ret;
	}

	void hideIME(EditText edit)
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
		// Set before dismiss so the override goes straight to super instead of calling
		// handleCancel.
		hasFired = true;

		hideIME(editInput);
		dismiss();

		if(editListener != null)
		{
			// The text is read after dismiss; the EditText still holds it once detached.
			editListener.onAlertEditResult(viewTag, viewData, editInput.getText().toString());
		}
	}

	void handleCancel()
	{
		hasFired = true;

		hideIME(editInput);
		dismiss();

		if(editListener != null)
			editListener.onAlertEditCancelled(viewTag, viewData);
	}

	@Override
	public void dismiss() 
	{
		if(hasFired)
			super.dismiss();
		else
			handleCancel();
	}

	void updateOKEnable()
	{
		okButton.setEnabled(editInput.getText().length() > 0);
	}
}
