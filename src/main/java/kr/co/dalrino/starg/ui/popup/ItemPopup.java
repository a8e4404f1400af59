/*
 * Shows a received gift of either life or credit, with its count and a single OK button.
 * setViewData must store the type and count before the content view is built, because
 * getContentView calls equals on mType to pick the image and text. The OK button and any other
 * close both end in handleCancel. No UI command is fired on any path.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.UICommandIntf;

public class ItemPopup extends LightPopupView implements View.OnClickListener {
	public ItemPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	// 객체 생성시 사용되는 초기값
	int mItemCount;
	String mType;
	
	// 객체 생성시 사용되는 UI 요소들
	ImageView mImageItem;
	TextView mTextItemCount;
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_item, null);
		ret.findViewById(R.id.btn_ok).setOnClickListener(this);
		
		mImageItem = ret.findViewById(R.id.image_item);
		mTextItemCount = ret.findViewById(R.id.text_item_count);
		// Only the exact string "life" selects the heart image and GIFT_LIFE text. Any other
		// non-null type falls to the candy image and GIFT_CREDIT text. In both cases mItemCount,
		// say 3, is passed as the format argument of the chosen string.
		if(mType.equals("life")) { // 생명의 아이템 일 경우
			// 리소스 변경
			mImageItem.setImageResource(R.drawable.img_tin_heart_l);
			mTextItemCount.setText(getContext().getString(R.string.GIFT_LIFE, mItemCount));
		} else { // 크레디트 아이템 일 경우
			// 리소스 변경
			mImageItem.setImageResource(R.drawable.img_tin_candy_l);
			mTextItemCount.setText(getContext().getString(R.string.GIFT_CREDIT, mItemCount));
		}
		
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_ok:
			handleCancel();
			break;
		}
	}

	// event handler
	boolean hasFired;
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
	
	// 입력받으려는 아이템 type과 수량을 set
	public void setViewData(String type, int itemCount) {
		mType = type;
		mItemCount = itemCount;
	}
}
