/*
 * Report confirmation popup: the report button fires UICMD_PROFILE_REPORT_MENU to the listener and
 * dismisses, and the close button only dismisses. hasFired ties every dismissal to a handler, so a
 * dismiss from outside becomes a cancel that fires nothing.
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

public class ProfileReportPopup extends LightPopupView implements View.OnClickListener {
    /**
     * Never reset, so once any handler has run, further dismiss() calls go straight to the
     * superclass.
     */
    boolean hasFired;

    public ProfileReportPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
        super(context, controller);
        setUiCommandListener(commandListener);
    }

    @Override
    protected View getContentView() {
        View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_profile_report, null);
        ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
        ret.findViewById(R.id.btn_report).setOnClickListener(this);
        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_popup_close:
                handleCancel();
                break;

            case R.id.btn_report:
                handleReport();
                break;
        }
    }

    /**
     * UICMD_PROFILE_REPORT_MENU is the same one the profile menu's report entry fires.
     */
    void handleReport() {
        hasFired = true;
        fireUICommand(Constants.UICMD_PROFILE_REPORT_MENU);
        dismiss();
    }

    void handleCancel() {
        hasFired = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // With no prior handler, the cancel path sets the flag and re-enters, ending in a single
        // super.dismiss().
        if (hasFired) {
            super.dismiss();
        } else {
            handleCancel();
        }
    }

}
