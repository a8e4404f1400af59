/*
 * Shows a chat menu with close, exit and report buttons and turns each tap into a UI command for
 * the listener given to the constructor. getContentView inflates the layout and wires all three
 * buttons to onClick, which picks a handler by view id. Every handler sets hasFired and then calls
 * dismiss. The overridden dismiss sends a close without the flag into handleCancel, so
 * super.dismiss runs only once the flag is set.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

public class ChatMenuPopup extends LightPopupView implements View.OnClickListener {
	public ChatMenuPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_chat_menu, null);
		ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
		ret.findViewById(R.id.btn_chat_exit).setOnClickListener(this);
		ret.findViewById(R.id.btn_chat_report).setOnClickListener(this);
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_popup_close:
			handleCancel();
			break;
		case R.id.btn_chat_exit:
			handleExit();
			break;
		case R.id.btn_chat_report:
			handleReport();
			break;
		}
	}

	// event handler
	boolean hasFired;
	void handleExit() {
		hasFired = true;
		// UICMD_CHAT_EXIT asks the listener to leave the chat; the flag is set first so the dismiss
		// below closes instead of looping back to cancel.
		fireUICommand(Constants.UICMD_CHAT_EXIT);
		this.dismiss();
	}

	/**
	 * Works like handleExit but fires UICMD_CHAT_REPORT_MENU; the listener decides what follows.
	 */
	void handleReport() {
		hasFired = true;
		fireUICommand(Constants.UICMD_CHAT_REPORT_MENU);
		this.dismiss();
	}
	
	void handleCancel() {
		hasFired = true;
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}
}
