/*
 * Offers to like back another user for 100 credits, with a close button. The price is shown in the
 * layout as a literal and checked again in handleLikeBack. onClick maps the like-back row and the
 * close button to their handlers. Each handler sets hasFired before dismiss, so the overridden
 * dismiss passes straight to super.dismiss. Any other close is routed through handleCancel and
 * fires nothing.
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

public class LikeBackPopup extends LightPopupView implements View.OnClickListener {
	public LikeBackPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_like_back, null);
		ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
		ret.findViewById(R.id.layout_like_back).setOnClickListener(this);
		((TextView)ret.findViewById(R.id.text_like_back_credit)).setText("100");
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.layout_like_back:
			handleLikeBack();
			break;
		case R.id.btn_popup_close:
			handleCancel();
			break;
		}
	}
	
	boolean hasFired;
	void handleLikeBack(){
		hasFired = true;
		// Must stay equal to the "100" shown by getContentView, which is a separate literal.
		int useCredit = 100;
		// The 100 credit check picks UICMD_LIKE_BACK to like back or UICMD_LACK_CREDIT for too few
		// credits; the popup closes either way.
		if(MyProfile.getInstance().canUseCredit(useCredit))
			fireUICommand(Constants.UICMD_LIKE_BACK);
		else
			fireUICommand(Constants.UICMD_LACK_CREDIT);
		this.dismiss();
	}

	// event handler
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
