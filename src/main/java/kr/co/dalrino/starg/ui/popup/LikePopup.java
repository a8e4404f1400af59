/*
 * Popup offering a plain like or a like-and-chat-now on a profile, each priced by profile type:
 * "lounge" costs 100 and 200 credits, any other type 200 and 300. getContentView wires the three
 * clickable views to onClick, which hands each click to a handler. Each credit handler asks
 * MyProfile whether the cost can be paid, fires either the action command or UICMD_LACK_CREDIT to
 * the listener, then dismisses. The hasFired flag makes every close pass through a handler.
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

public class LikePopup extends LightPopupView implements View.OnClickListener {
    /**
     * Set by every handler before it dismisses and never cleared; while it is false, dismiss()
     * reroutes through handleCancel.
     */
    boolean hasFired;
    /**
     * Compared with "lounge" in getContentView and in both credit handlers; a null here would
     * throw there, since the four-argument constructor stores whatever it is given.
     */
    String mProfileType;

    public LikePopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
        this(context, controller, commandListener, "lounge");
    }

    public LikePopup(Context context, LightPopupViewController controller, UICommandIntf commandListener, String profileType) {
        super(context, controller);
        setUiCommandListener(commandListener);
        mProfileType = profileType;
    }

    @Override
    protected View getContentView() {
        View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_like, null);
        ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
        ret.findViewById(R.id.layout_like).setOnClickListener(this);
        ret.findViewById(R.id.layout_like_chat_now).setOnClickListener(this);

        // The shown prices are literals that repeat the costs in handleLike and handleLikeChatNow,
        // so change them together. The labels reflect mProfileType as it is when this method runs.
        if (mProfileType.equals("lounge")) {
            ((TextView)ret.findViewById(R.id.text_like_credit)).setText("100");
            ((TextView)ret.findViewById(R.id.text_like_chat_credit)).setText("200");
        } else {
            ((TextView)ret.findViewById(R.id.text_like_credit)).setText("200");
            ((TextView)ret.findViewById(R.id.text_like_chat_credit)).setText("300");
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_popup_close:
                handleCancel();
                break;

            case R.id.layout_like:
                handleLike();
                break;

            case R.id.layout_like_chat_now:
                handleLikeChatNow();
                break;
        }
    }

    void handleLike() {
        hasFired = true;
        int useCredit = 0;
        // Example: a "lounge" profile costs 100 credits for a like, any other type costs 200.
        if (mProfileType.equals("lounge")) {
            useCredit = 100;
        } else {
            useCredit = 200;
        }

        // 11 is sent when the credit is not enough
        if (MyProfile.getInstance().canUseCredit(useCredit)) {
            fireUICommand(Constants.UICMD_LIKE);
        } else {
            fireUICommand(Constants.UICMD_LACK_CREDIT);
        }

        // Dismisses whether or not the like went through; hasFired is already true, so this goes
        // straight to super.dismiss().
        dismiss();
    }

    void handleLikeChatNow() {
        hasFired = true;
        int useCredit = 0;
        if (mProfileType.equals("lounge")) {
            useCredit = 200;
        } else {
            useCredit = 300;
        }

        if (MyProfile.getInstance().canUseCredit(useCredit)) {
            fireUICommand(Constants.UICMD_LIKE_CHAT_NOW);
        } else {
            fireUICommand(Constants.UICMD_LACK_CREDIT);
        }

        dismiss();
    }

    void handleCancel() {
        hasFired = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // A close with no prior action goes to handleCancel, which sets the flag and calls back
        // here, so the second pass reaches super.dismiss() once and no command is fired.
        if (hasFired) {
            super.dismiss();
        } else {
            handleCancel();
        }
    }

    public void setProfileType(String profileType) {
        // Null is ignored and the previous type is kept.
        if (profileType != null) {
            mProfileType = profileType;
        }
    }
}
