/*
 * Lets the user pick a reason for reporting a chat (bad photo, spam or other) or close without
 * reporting. onClick sends all three reason buttons to handleReport with the tapped view's id. The
 * report type the listener receives is therefore that resource id, not a separate code. Each path
 * sets hasFired before dismiss, which lets the overridden dismiss fall through to super.dismiss.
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

public class ChatReportMenuPopup extends LightPopupView implements View.OnClickListener {
	public ChatReportMenuPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_chat_report_menu, null);
		ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
		ret.findViewById(R.id.btn_report_bad_photo).setOnClickListener(this);
		ret.findViewById(R.id.btn_report_spam).setOnClickListener(this);
		ret.findViewById(R.id.btn_report_etc).setOnClickListener(this);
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
		// The three report ids share one branch; adding a reason means wiring its button in
		// getContentView and listing its id here.
		case R.id.btn_report_spam:
		case R.id.btn_report_bad_photo:
		case R.id.btn_report_etc:
			handleReport(id);
			break;
		}
	}

	// event handler
	boolean hasFired;
	void handleReport(int reportType) {
		hasFired = true;
		// UICMD_CHAT_REPORT carries the report type as its second argument.
		fireUICommand(Constants.UICMD_CHAT_REPORT, reportType);
		this.dismiss();
	}
	
	void handleCancel() {
		hasFired = true;
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		// Closing without a choice goes through cancel, so UICMD_CHAT_REPORT is fired only by a real
		// report button.
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}
}
