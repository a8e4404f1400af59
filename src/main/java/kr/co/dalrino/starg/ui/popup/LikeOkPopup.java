/*
 * Confirms a like and shows a live countdown to a deadline, with an OK button that closes the
 * popup and may announce the liked profile. mRemainTime holds that deadline as epoch seconds.
 * setRemainTime overrides it with a positive value; otherwise getContentView defaults it to three
 * days from now before starting a one-second Timer. Each tick posts to the main looper to redraw
 * the text, and dismiss cancels the Timer so the ticks stop once the popup closes.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

import org.joda.time.DateTime;

public class LikeOkPopup extends LightPopupView implements View.OnClickListener {
	public LikeOkPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener, int profileIdx) {
		super(context, controller); 
		setUiCommandListener(commandListener);
		mProfileIdx = profileIdx;
	}
	
	public LikeOkPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
		this(context, controller, commandListener, 0); 
	}
	
	// 객체 생성시 사용되는 초기값
	// profile idx
	int mProfileIdx;	
	
	// 객체 생성시 사용되는 UI 요소들
	TextView mTextTime;	// 유효시간
	
	@Override
	protected View getContentView() {
		View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_like_ok, null);
		ret.findViewById(R.id.btn_ok).setOnClickListener(this);
		mTextTime = ret.findViewById(R.id.text_time);

		// 현재시간 + 3일 => 디폴트
		if(mRemainTime <= 0) {
			DateTime time = new DateTime();
			double now = time.getMillis()/1000L;
			mRemainTime = now + 60*60*24*3;
		}
		
		Logger.writeLog("mRemainTime : " + mRemainTime);
		
		startTimer();
		return ret;
	}
	
	// View.OnClickListener 구현
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_ok:
			handleCancel();
			// EVTID_LIKE carries the profile index as a string and is sent only for a positive
			// index, so the three-argument constructor with 0 sends nothing.
			if (mProfileIdx > 0)
				// index 전송
				EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_LIKE, ""+mProfileIdx);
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
	    if(mTimer != null) {
	    	mTimer.cancel();
	    	mTimer = null;
	    }
		
		if (hasFired)
			super.dismiss();
		else 
			handleCancel();
	}
	
	double mRemainTime = 0;
	/**
	 * Zero or negative values are ignored, so the earlier deadline or the default stays.
	 */
	public void setRemainTime(double time) {
		if(time > 0)
			mRemainTime = time;
	}
	
	// 타이머 시작
	Timer mTimer;
	void startTimer() {
	    if(mTimer != null) {
	    	mTimer.cancel();
	    	mTimer = null;
	    }
	    
	    mTimer = new Timer();
	    mTimer.schedule(new LikeBackTimerTask(), 0L, 1000L);
	}
	
	// timer task 클래스 - UI 갱신용
	class LikeBackTimerTask extends TimerTask {
		/**
		 * The Timer runs on its own thread, so this handler bound to the main looper moves the
		 * TextView update onto the UI thread, where Android requires view changes.
		 */
		Handler handler = new Handler(Looper.getMainLooper());
		
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 잔여 시간 계산
					DateTime time = new DateTime();
					double now = time.getMillis()/1000L;
					// Hours are not wrapped. With 90061 seconds left, the seconds come to 1, then
					// 1501 minutes gives 1 min and 25 hours, shown as 25:01:01.
					int remainTime = (int) (mRemainTime - now);
					int second = remainTime % 60;
					remainTime = (int) (remainTime / 60);
					int min = remainTime % 60;
					remainTime = (int) (remainTime / 60);
					int hour = remainTime;
					
					String text = String.format("%d:%02d:%02d", hour, min, second);
					
					mTextTime.setText(text);
				}
			});
		}
	}
}
