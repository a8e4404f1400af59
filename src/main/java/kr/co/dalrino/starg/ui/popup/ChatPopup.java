/*
 * Offers to start a chat for a fixed 150 credits, showing that price in the layout and checking
 * the user's balance when the chat row is tapped. The tap fires UICMD_CHAT_NOW when MyProfile
 * allows the spend or UICMD_LACK_CREDIT otherwise, then closes. The close button and any other
 * dismissal close without firing a command.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;

public class ChatPopup extends LightPopupView implements View.OnClickListener {
	public ChatPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_chat, null);
		ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
		ret.findViewById(R.id.layout_chat_now).setOnClickListener(this);
		((TextView)ret.findViewById(R.id.text_chat_now_credit)).setText("150");	// 채팅에 필요한 크레딧 보여주기
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.layout_chat_now:
			handleChatNow();
			break;
		case R.id.btn_popup_close:
			handleCancel();
			break;
		}
	}

	// event handler
	boolean hasFired;
	void handleChatNow() {
		hasFired = true;
		// The price shown in getContentView is a separate "150" literal, so changing the cost
		// means changing both places.
		int useCredit = 150;
		if(MyProfile.getInstance().canUseCredit(useCredit))
			fireUICommand(Constants.UICMD_CHAT_NOW);
		else
			fireUICommand(Constants.UICMD_LACK_CREDIT);
		this.dismiss();
	}
	
	void handleCancel() {
		hasFired = true;
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		// A dismiss without the flag goes through handleCancel first, so it never fires a command;
		// the flag then lets the second call reach super.dismiss.
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}
}
