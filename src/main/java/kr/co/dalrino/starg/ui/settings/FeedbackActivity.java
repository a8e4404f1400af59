/*
 * Lets the user write feedback text, attach up to five photos from the album or camera, and post
 * them to the server. mImageUrls holds the attachments: onActivityResult adds or replaces entries,
 * handleDelPhoto removes them, and updatePhotos redraws five fixed slots from the list.
 * mSelectPhotoIndex, set before the picker dialog, tells onActivityResult whether to append (-1)
 * or replace a slot, and mCaptureUri carries the camera's output file across the round trip. These
 * three fields are saved and restored, so a recreated screen can finish a pending pick. On send,
 * each Uri is decoded to a bitmap and attached as a JPEG along with the text and a user-agent
 * string.
 */
package kr.co.dalrino.starg.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ImageUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, UICommandIntf, EventDispatcher.OnEventDispatchedListener {
	
	static final int ID_BTN_DELETE_PHOTO = 101;
	static final int ID_IMAGE_PHOTO = 102;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	final int PICK_FROM_CAMERA = 1;
	final int PICK_FROM_ALBUM = 2;
	
	final int CID_FEEDBACK = 1;
	
	LinearLayout mPhotoContainer;
	View mAddPhotoView;
	/**
	 * The camera path sets this to its output file before launching; the album path sets it to
	 * null so the result Uri is read from the returned intent.
	 */
	Uri mCaptureUri;
	
	int mSelectPhotoIndex = -1;		// 이미지를 선택할 경우 이 값이 0 이상이어야 한다. -1 은 추가하는 경우를 의미한다.
	
	// 첨부할 이미지 Uri 목록 
	ArrayList<Uri> mImageUrls = new ArrayList<Uri>();

	@Override
	protected String getScreenName() {
		return "의견보내기";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		initControls();
		// Restoring runs after initControls because updatePhotos needs mPhotoContainer.
		if (savedInstanceState != null) {
			mCaptureUri = savedInstanceState.getParcelable("captureUri");
			mImageUrls = savedInstanceState.getParcelableArrayList("imageUrls");
			mSelectPhotoIndex = savedInstanceState.getInt("selectPhotoIndex", -1);
			// Redraws the slots from the restored list.
			updatePhotos();
		}
	}

	/**
	 * Keeps the camera's output Uri and the chosen images when the system recreates this screen
	 * while the camera or album is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("captureUri", mCaptureUri);
		outState.putParcelableArrayList("imageUrls", mImageUrls);
		outState.putInt("selectPhotoIndex", mSelectPhotoIndex);
	}

	void initControls() {
		((TextView)findViewById(R.id.text_title)).setText(R.string.FEEDBACK);

		mAddPhotoView = findViewById(R.id.image_add_photo);
		mPhotoContainer = findViewById(R.id.layout_attach_container);

		mAddPhotoView.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			sendFeedbackRequest();
			break;
		case R.id.image_photo_0:
		case R.id.image_photo_1:
		case R.id.image_photo_2:
		case R.id.image_photo_3:
		case R.id.image_photo_4:
			// updatePhotos tags each thumbnail with its slot index, so tapping an existing photo
			// replaces that slot.
			handleAddPhotoClick((Integer)v.getTag());
			break;
		case R.id.btn_del_photo_0:
		case R.id.btn_del_photo_1:
		case R.id.btn_del_photo_2:
		case R.id.btn_del_photo_3:
		case R.id.btn_del_photo_4:
			// Delete buttons carry their slot index as a tag, set in updatePhotos.
			handleDelPhoto((Integer)v.getTag());
			break;
		
		case R.id.image_add_photo:			// 신규 추가시 -1 값이 설정된다.
			handleAddPhotoClick(-1);
			break;
		}
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		AlertUtil.hideProgress();
		switch (command.getTag()) {
		case CID_FEEDBACK:
			handleFeedbackCommand((JSONCommand) command);
			break;
		}
	}
	
	@Override
	public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2) {
		
	}
	
	@Override
	public void onEventDispatched(int eventId, Object param) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FROM_CAMERA:
		case PICK_FROM_ALBUM:
			// A cancelled pick leaves the list and mSelectPhotoIndex unchanged.
			if (resultCode == RESULT_CANCELED) return;

			// Null only on the album path, so the picked image comes from data.getData(); the
			// camera path keeps the file Uri it passed as EXTRA_OUTPUT.
			if (mCaptureUri == null) {
				mCaptureUri = data.getData();
			}
			// Example: with two photos, tapping slot 1 sets the index to 1; the result removes
			// element 1 and inserts the new Uri at 1, so the count stays 2.
			if (mSelectPhotoIndex == -1) {
				// +추가 인 경우
				mImageUrls.add(mCaptureUri);
			} else {
				// 이미지 자체를 선택한 경우 해당 위치에 이미지를 replace 한다.
				mImageUrls.remove(mSelectPhotoIndex);
				mImageUrls.add(mSelectPhotoIndex, mCaptureUri);
			}
			
			updatePhotos();
			
			break;
		}
		
		// The superclass still receives every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////
	void handleDelPhoto(int index) {
		// Removing shifts later Uris down one slot; with three photos, deleting index 0 moves the
		// old 1 and 2 into slots 0 and 1 on redraw.
		mImageUrls.remove(index);
		updatePhotos();
	}
	
	void updatePhotos() {
		
		// Uri 목록을 순회하면서 이미지 항목들에 설정한다.
		int imageCount = mImageUrls.size();
		// Always walks five fixed slots; the layout must have frames tagged photo_0 to photo_4 and
		// views with ids btn_del_photo_i and image_photo_i, found by name.
		for (int i=0; i<5; i++) {
			FrameLayout frameLayout = mPhotoContainer.findViewWithTag("photo_"+i);
			
			// delete 버튼
			View btnDeletePhoto = frameLayout.findViewById(getResources().getIdentifier("btn_del_photo_"+i, "id", getPackageName()));
			btnDeletePhoto.setOnClickListener(this);
			btnDeletePhoto.setTag(i);
				
			// Slots below the list size show a photo; the rest are hidden.
			if (i < imageCount) {

				frameLayout.setVisibility(View.VISIBLE);
				
				Uri uri =  mImageUrls.get(i);
				// 임시 이미지의 썸네일표시
				SimpleDraweeView draweeView = frameLayout.findViewById(getResources().getIdentifier("image_photo_"+i, "id", getPackageName()));
				// Thumbnails are decoded to fit within 1024 by 1024 and rotated from image
				// metadata.
				int w=1024, h=1024;
				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(uri)
						.setResizeOptions(new ResizeOptions(w, h))
						.setRotationOptions(RotationOptions.autoRotate()).build();
					// Passing the old controller lets Fresco reuse the view's previous controller.
					DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setOldController(draweeView.getController())
							.setImageRequest(request)
							.build();
					draweeView.setController(controller);
					
				draweeView.setTag(i);
				draweeView.setOnClickListener(this);
			} else {
				frameLayout.setVisibility(View.GONE);
			}
			
		}
		// 아직 더 추가할 수 있는 경우 더하기 이미지를 표시한다.
		mPhotoContainer.findViewById(R.id.image_add_photo).setVisibility(imageCount>=5 ? View.GONE : View.VISIBLE);
	}

	void handleAddPhotoClick(int index) {
		// Stored before the dialog so onActivityResult knows whether to append or replace.
		mSelectPhotoIndex = index;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		adapter.add(getString(R.string.UPLOAD_FROM_THE_ALBUM));
		adapter.add(getString(R.string.TAKE_A_PHOTO));
		adapter.add(getString(R.string.CANCEL));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SELECT_A_PHOTO_TO_ATTACH);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which follows the adapter's add order: 0 is album, 1 is camera, and 2 (Cancel)
				// only dismisses.
				switch (which) {
				case 0:
					doTakeAlbumAction();
					break;
				case 1:
					doTakePhotoAction();
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * 카메라에서 사진촬영
	 */
	public void doTakePhotoAction()
	{
		
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A new photo file path; its Uri is kept in mCaptureUri because onActivityResult reads
			// it from there.
			String photoPath = Constants.getNewPhotoFilename(true);
			mCaptureUri = Uri.fromFile(new File(photoPath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PICK_FROM_CAMERA);
		
	}
	
	/**
	 * 앨범에서 이미지 가져오기
	 */
	public void doTakeAlbumAction()
	{
		// Clears any earlier camera Uri so onActivityResult takes the picked image from the result
		// intent.
		mCaptureUri = null;
		
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}
	
	void sendFeedbackRequest() {
		
		EditText editContents = findViewById(R.id.edit_contents);
		String contents = editContents.getText().toString().trim();
		// The text is trimmed, so whitespace alone counts as empty and nothing is sent.
		if (contents.isEmpty()) {
			AlertUtil.showAlertOK(this, "내용을 입력해주세요.");
		} else {
			AlertUtil.showProgress(this);
			String url = Constants.getAPIUrl("etc/feedback");
			
			JSONCommand command = new JSONCommand(this, url);
			command.setTag(CID_FEEDBACK);
			command.setOnCommandResult(this);
			
			command.addPostBodyVariable("content", contents);
			// The user agent combines a fixed app version string with the OS release and device
			// name.
			String userAgent = String.format("starg.%s (Android %s;%s)", "1.0.6", android.os.Build.VERSION.RELEASE, android.os.Build.DEVICE);
			command.addPostBodyVariable("user_agent", userAgent);
			
			int width = 1024;
			// Each attachment is decoded at width 1024 on the calling thread before execute and
			// added under "file[]" in list order.
			for (int i=0; i<mImageUrls.size(); i++) {
				Bitmap bitmap = ImageUtil.decodeBitmapFromUri(this, mImageUrls.get(i), width);
				command.addJPGBitmapVariable("file[]", bitmap);
			}
			command.execute();
		}
	}
	
	void handleFeedbackCommand(JSONCommand command) {
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
		} else {
			// The screen closes only after the success alert is dismissed; on error the text stays
			// so the user can send again.
			AlertUtil.showAlertOK(this, getString(R.string.FEEDBACK_SENT), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
}
