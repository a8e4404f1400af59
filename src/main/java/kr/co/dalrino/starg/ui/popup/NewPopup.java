/*
 * Popup with two live choices: close, which only dismisses, and the new-profile area, which fires
 * UICMD_NEW_PROFILE to the listener and then dismisses. The hasFired flag gates dismiss(): a
 * dismissal from outside runs handleCancel, which sets the flag and re-enters dismiss() to reach
 * the superclass.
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

/**
 * Popup with a close button and a new-profile action that fires UICMD_NEW_PROFILE.
 */
public class NewPopup extends LightPopupView implements View.OnClickListener {
    /**
     * Once any handler runs it stays true, so later dismiss() calls skip handleCancel.
     */
    boolean hasFired;

    public NewPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
        super(context, controller);
        setUiCommandListener(commandListener);
    }

    @Override
    protected View getContentView() {
        View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_new, null);
        ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
        ret.findViewById(R.id.layout_new).setOnClickListener(this);
        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_popup_close:
                handleCancel();
                break;

            case R.id.layout_new:
                handleNewProfile();
                break;
        }
    }

    /**
     * Fires UICMD_CHAT_EXIT; no button in this layout is wired to it.
     */
    void handleExit() {
        hasFired = true;
        fireUICommand(Constants.UICMD_CHAT_EXIT);
        dismiss();
    }

    void handleNewProfile() {
        hasFired = true;
        fireUICommand(Constants.UICMD_NEW_PROFILE);
        dismiss();
    }

    void handleCancel() {
        hasFired = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // handleExit also sets the flag before calling dismiss(), so it closes directly here.
        if (hasFired) {
            super.dismiss();
        } else {
            handleCancel();
        }
    }
}
