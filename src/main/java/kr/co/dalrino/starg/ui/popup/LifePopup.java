/*
 * Shows three heart views, a countdown to the next heart and a recharge button, and lets a user
 * with no hearts buy a refill from the server. getContentView builds the view and calls
 * updateRemainTime, which redraws everything from MyProfile. While fewer than three hearts are
 * held, updateRemainTime reschedules itself every 200 ms through a DelayedCommand. With no hearts,
 * recharge posts to lounge/charge and the reply is handled in onCommandCompleted. dismiss clears
 * the AppInfo life-charge flag and stops the polling before the usual hasFired routing.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.TextUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.StoreActivity;

public class LifePopup extends LightPopupView implements View.OnClickListener, Command.OnCommandCompletedListener {
	public LifePopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		super(context, controller); 
		setUiCommandListener(commandListener);
	}
	
	@Override
	protected View getContentView() {
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_life, null);
		contentView.findViewById(R.id.btn_popup_close).setOnClickListener(this);
		contentView.findViewById(R.id.btn_recharge).setOnClickListener(this);

		updateRemainTime();
		return contentView;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_popup_close:
			handleCancel();
			break;
		case R.id.btn_recharge:
			handleRecharge();
			break;
		}
	}

	// event handler
	void handleRecharge() {
		// With at least one heart the button reads OK (see updateControls), so the tap only
		// closes.
		if (MyProfile.getInstance().heartCount() > 0)
			handleCancel();
		else {
			final int CID_CHARGE = 1;
			// The progress shown here is hidden in onCommandCompleted. The tag 1 set below must
			// match CID_CHARGE there, or the reply is ignored.
			AlertUtil.showProgress((BaseActivity) controller.getActivity());
			JSONCommand command = new JSONCommand(getContext(), Constants.getAPIUrl("lounge/charge"));
			command.addPostBodyVariable("version", "2");
			command.setOnCommandResult(this);
			command.setTag(CID_CHARGE);
			command.execute();
		}
	}
	
	boolean hasFired;
	void handleCancel() {
		hasFired = true;
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		// Both steps run on every call, including the second pass after handleCancel, so the timer
		// stops however the popup is closed.
		AppInfo.getInstance().setLifeCharge(false);
		cancelTimer();
		
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}

	@Override
	public void onCommandCompleted(Command command) {
		AlertUtil.hideProgress();
		
		final int CID_CHARGE = 1;
		int tag = command.getTag();
		switch(tag) {
		case CID_CHARGE:
			handleChargeCommand((JSONCommand) command);
			break;
		}
	}

	void handleChargeCommand(JSONCommand command) {
		// Server code 60 gets a confirm that offers the store; its positive button opens
		// StoreActivity and closes the popup, and its cancel button has no listener. Any other
		// error shows the server's own message.
		if (command.getErrorCode() != 0) {
			if (command.getCode() == 60) {
				String errorMsg = Constants.getString(R.string.SERVER_CODE_60);
				String store = Constants.getString(R.string.STORE);
				String cancel = Constants.getString(R.string.CANCEL);
				AlertUtil.showAlertConfirm((BaseActivity) controller.getActivity(), true, errorMsg, store, cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showStoreActivity();
					}
				}, null);
			} else {
				AlertUtil.showAlertOK((BaseActivity) controller.getActivity(), command.getErrorMsg());
			}
		} else {
			// On success the flag is set and EVTID_RELOAD_LOUNGE is sent so others can refresh heart state.
			AppInfo.getInstance().setLifeCharge(true);
			EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_RELOAD_LOUNGE, null);
		}
	}
	
	void showStoreActivity() {
		Intent intent = new Intent(getContext(), StoreActivity.class);
		getContext().startActivity(intent);
		handleCancel();
	}
	
	/**
	 * isFull means more than two hearts and isEmpty means none. These two flags decide which texts
	 * are visible, the button label, whether the 100 price shows, and a bottom margin of 10.5 dp
	 * on the button when empty.
	 */
	void updateControls() {
		int heartCount = MyProfile.getInstance().heartCount();
		boolean isFull = heartCount > 2;
		boolean isEmpty = heartCount == 0;
		
		// full, empty check
		TextView tv = contentView.findViewById(R.id.text_heart_exist);
		tv.setText(R.string.FULL_HEART);
		tv.setVisibility(isFull?View.VISIBLE:View.GONE);

		// Views tagged heart_1 to heart_3 are selected while the count exceeds their index, so a
		// count of 2 selects heart_1 and heart_2 only.
		for (int i=0;i<3;i++) {
			String tag = "heart_"+(i+1);
			View view = contentView.findViewWithTag(tag);
			view.setSelected(heartCount > i);
		}
		contentView.findViewById(R.id.text_message).setVisibility(isFull?View.GONE:View.VISIBLE);
		
		TextView textRemainTime = contentView.findViewById(R.id.text_remain_time);
		textRemainTime.setVisibility(isFull?View.GONE:View.VISIBLE);
		
		if (!isFull) {
			int remainTime = (int) MyProfile.getInstance().remainLifeTime();
			// The remaining seconds are wrapped below 21600 and split into h:m:s. For example,
			// 7500 seconds gives 0 s, then 125 minutes gives 5 min and 2 hours, shown as 02:05:00.
			remainTime = remainTime % 21600;
			int second = remainTime % 60;
			remainTime = (int) (remainTime / 60);
			int min = remainTime % 60;
			remainTime = (int) (remainTime / 60);
			int hour = remainTime;
			textRemainTime.setText(String.format("%02d:%02d:%02d", hour, min, second));
		}
		
		tv = contentView.findViewById(R.id.tv_recharge);
		tv.setText(isEmpty?Constants.getString(R.string.RECHARGE_3_HEART):Constants.getString(R.string.OK));
		tv = contentView.findViewById(R.id.tv_cookie_price);
		tv.setVisibility(isEmpty?View.VISIBLE:View.GONE);
		if (isEmpty)
			tv.setText(TextUtil.getCommaNumber(100L));
		
		tv = contentView.findViewById(R.id.text_receive_profiles);
		tv.setVisibility(isEmpty?View.GONE:View.VISIBLE);
		
		LinearLayout layout = contentView.findViewById(R.id.btn_recharge);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.setMargins(0, (int)AppInfo.getInstance().DPToPixel(7.5f), 0, isEmpty?(int)AppInfo.getInstance().DPToPixel(10.5f):0);
		layout.setLayoutParams(params);
	}
	
	void updateRemainTime() {
		updateControls();
		cancelTimer();
		// This threshold matches !isFull in updateControls, so polling runs exactly while the
		// countdown is visible. The cancelTimer call above keeps at most one DelayedCommand
		// pending.
		if (MyProfile.getInstance().heartCount() <= 2) {
			delayedCommand = new DelayedCommand(200L);
			delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					cancelTimer();
					updateRemainTime();
				}
			});
			delayedCommand.execute();
		}
	}
	
	void cancelTimer() {
		if (delayedCommand != null) {
			delayedCommand.cancel();
			delayedCommand = null;
		}
	}
	
	DelayedCommand delayedCommand;
}
