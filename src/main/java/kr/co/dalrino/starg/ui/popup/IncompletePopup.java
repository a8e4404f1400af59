/*
 * Tells the user their profile is incomplete and offers to edit it now or later. The message comes
 * from the POPUP_INCOMPLETE_TITLE string, parsed as HTML so its markup shows as formatting. Edit
 * fires a command and closes, and later closes without firing. The overridden dismiss sends any
 * close without the flag through that same later path.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

public class IncompletePopup extends LightPopupView implements View.OnClickListener {
	public IncompletePopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_incomplete, null);
		ret.findViewById(R.id.btn_edit_profile).setOnClickListener(this);
		ret.findViewById(R.id.btn_later).setOnClickListener(this);
		
		TextView tv = ret.findViewById(R.id.tv_message);
		// Html.fromHtml turns the HTML markup in the string into styled spans before the TextView
		// shows it.
		tv.setText(Html.fromHtml(getContext().getString(R.string.POPUP_INCOMPLETE_TITLE)));
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_edit_profile:
			handleEditProfile();
			break;
		case R.id.btn_later:
			handleCancel();
			break;
		}
	}
	
	boolean hasFired;
	/**
	 * The flag is set before firing so the dismiss that follows closes at once instead of passing
	 * through handleCancel.
	 */
	void handleEditProfile(){
		hasFired = true;
		// UICMD_EDIT_PROFILE asks the listener to open profile editing.
		fireUICommand(Constants.UICMD_EDIT_PROFILE);
		this.dismiss();
	}

	// event handler
	void handleCancel() {
		hasFired = true;
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		// Closing by any other path counts as "later": UICMD_EDIT_PROFILE fires only from the edit profile
		// button.
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}
}
