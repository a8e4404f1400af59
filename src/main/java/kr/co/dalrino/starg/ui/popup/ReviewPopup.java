/*
 * Review prompt with three outcomes: review, feedback or close. onClick first records the outcome
 * in MyProfile through updateReviewAlertResult, then runs a handler that fires UICMD_REVIEW or
 * UICMD_FEEDBACK, or nothing for close, and dismisses.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;

public class ReviewPopup extends LightPopupView implements View.OnClickListener {
    boolean hasFired;

    public ReviewPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
        super(context, controller);
        setUiCommandListener(commandListener);
    }

    @Override
    protected View getContentView() {
        View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_review, null);
        ret.findViewById(R.id.btn_popup_close).setOnClickListener(this);
        ret.findViewById(R.id.btn_review_tin).setOnClickListener(this);
        ret.findViewById(R.id.btn_feedback).setOnClickListener(this);
        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_feedback:
                // Flag pairs by button: feedback (true, false), close (false, false), review
                // (true, true). The result is recorded before the handler fires its command.
                MyProfile.getInstance().updateReviewAlertResult(true, false);
                handleFeedback();
                break;

            case R.id.btn_popup_close:
                MyProfile.getInstance().updateReviewAlertResult(false, false);
                handleCancel();
                break;

            case R.id.btn_review_tin:
                MyProfile.getInstance().updateReviewAlertResult(true, true);
                handleReviewTin();
                break;
        }
    }

    /**
     * Fires UICMD_REVIEW, the review choice.
     */
    void handleReviewTin() {
        hasFired = true;
        fireUICommand(Constants.UICMD_REVIEW);
        dismiss();
    }

    /**
     * Fires UICMD_FEEDBACK, the feedback choice.
     */
    void handleFeedback() {
        hasFired = true;
        fireUICommand(Constants.UICMD_FEEDBACK);
        dismiss();
    }

    void handleCancel() {
        hasFired = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // A close not started by a button goes through handleCancel, which skips
        // updateReviewAlertResult, so unlike the close button it records no result.
        if (hasFired) {
            super.dismiss();
        } else {
            handleCancel();
        }
    }
}
