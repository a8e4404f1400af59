/*
 * Inflates a profile-photo editing layout into this RelativeLayout and hands out its photo view
 * and its camera and delete buttons through getters. The view itself handles no clicks and loads
 * no images, so whoever hosts it must wire the buttons and fill the photo.
 */
package kr.co.dalrino.starg.ui.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.CircularImageView;

public class EditProfilePhotoView extends RelativeLayout {

    CircularImageView mPhoto;
    ImageButton mBtnCamera;
    ImageButton mBtnDelete;

    int mDefaultColor;
    int mSelectedColor;

    public EditProfilePhotoView(Context context) {
        this(context, null);
    }

    public EditProfilePhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditProfilePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * Both shorter constructors chain to the three-argument one, so every construction path runs
     * this exactly once. The lookups search the inflated child, so the getters return what that
     * layout holds under these ids.
     */
    void init(Context ctx, AttributeSet attrs, int defStyle) {

        // Inflating with a null parent and then calling addView(child) drops the root's XML layout
        // params. The child gets RelativeLayout's default wrap-content params instead.
        View convertView = LayoutInflater.from(ctx).inflate(R.layout.layout_edit_profile_photo, null);
        addView(convertView);

        mPhoto = convertView.findViewById(R.id.image_photo);
        mBtnCamera = convertView.findViewById(R.id.btn_camera);
        mBtnDelete = convertView.findViewById(R.id.btn_delete);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The CircularImageView is returned through its ImageView type.
     */
    public ImageView getImageView() { return mPhoto; }
    public ImageButton getDeleteButton() { return mBtnDelete; }
    public ImageButton getCameraButton() { return mBtnCamera; }
}
