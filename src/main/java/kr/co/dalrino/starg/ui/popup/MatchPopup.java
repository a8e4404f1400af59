/*
 * Popup announcing a match: it shows two user photos and, on OK, sends the listener UICMD_MATCH_OK
 * with the chat index as text. Callers set the photo URLs and the chat index first, because
 * getContentView reads the URLs when it builds the view and handleOk reads the index when OK is
 * pressed.
 */
package kr.co.dalrino.starg.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LightPopupViewController;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

/**
 * Popup shown on a match with both users' photos; OK fires UICMD_MATCH_OK carrying the chat index.
 */
public class MatchPopup extends LightPopupView implements View.OnClickListener {
    CircularImageView mImageUser1, mImageUser2;

    boolean hasFired;
    String mUser1Url, mUser2Url;
    /**
     * Stays 0 until setChatIdx is called.
     */
    int mChatIdx;

    public MatchPopup(Context context, LightPopupViewController controller, UICommandIntf commandListener) {
        super(context, controller);
        setUiCommandListener(commandListener);
    }

    @Override
    protected View getContentView() {
        View ret = LayoutInflater.from(getContext()).inflate(R.layout.popup_match, null);
        ret.findViewById(R.id.btn_ok).setOnClickListener(this);
        mImageUser1 = ret.findViewById(R.id.image_user_1);
        mImageUser2 = ret.findViewById(R.id.image_user_2);

        // Uses whatever URLs setPhotoUrl stored before this ran; setPhotoUrl itself starts no
        // load, so a later call does not change these images. photo_none is passed as the
        // placeholder drawable.
        new LoadImageCommand(mUser1Url, mImageUser1, R.drawable.photo_none).execute();
        new LoadImageCommand(mUser2Url, mImageUser2, R.drawable.photo_none).execute();

        return ret;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_ok:
                handleOk();
                break;
        }
    }

    void handleOk() {
        hasFired = true;
        // The index is sent as decimal text; for example 42 becomes "42".
        fireUICommand(Constants.UICMD_MATCH_OK, ""+mChatIdx);
        dismiss();
    }

    void handleCancel() {
        hasFired = true;
        dismiss();
    }

    @Override
    public void dismiss() {
        // Any dismissal without OK first passes through handleCancel, so it fires no command.
        if (hasFired) {
            super.dismiss();
        } else {
            handleCancel();
        }
    }

    public void setPhotoUrl(String user1Url, String user2Url) {
        mUser1Url = user1Url;
        mUser2Url = user2Url;
    }

    public void setChatIdx(int chatIdx) {
        mChatIdx = chatIdx;
    }
}
