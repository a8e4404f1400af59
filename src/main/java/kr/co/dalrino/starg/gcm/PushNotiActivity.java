package kr.co.dalrino.starg.gcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.ui.main.MainActivity;

/**
 * Push notice shown over the lock screen (PushNotiManager.showNotiConfirm). While it is on screen
 * further pushes are delivered to it instead of the floating panel. "Open" clears the posted
 * notification and opens MainActivity with the same cmd/idx as the notification would.
 */
public class PushNotiActivity extends Activity implements View.OnClickListener {
    /**
     * True only between onResume and onPause, so a paused notice counts as not on screen.
     */
    static boolean isOnScreen = false;

    public static boolean getIsOnScreen() {
        return isOnScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the notice over the lock screen and turns the display on when it arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_push_noti);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        updateContents();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newer push replaces the one shown.
        setIntent(intent);
        updateContents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnScreen = false;
    }

    /**
     * Reads whatever intent is current, so after onNewIntent it shows the latest push. A missing
     * photo, or one that is not a Bitmap, leaves the previous image in place.
     */
    void updateContents() {
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_pushnoti_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_pushnoti_message)).setText(intent.getStringExtra("message"));
        Parcelable photo = intent.getParcelableExtra("photoImage");
        if (photo instanceof Bitmap)
            ((ImageView) findViewById(R.id.image_photo)).setImageBitmap((Bitmap) photo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                Intent data = getIntent();
                String cmd = data.getStringExtra("cmd");
                String idx = data.getStringExtra("idx");
                // The posted notification for this key, cmd and idx is cleared before leaving.
                PushNotiManager.removeNotification(this, data.getStringExtra("key"), cmd, idx, true);

                // Asks the keyguard to go away (a secure one asks for the unlock first).
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                // MainActivity gets the same cmd and idx that a tapped notification would carry.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("cmd", cmd);
                intent.putExtra("idx", idx);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }
}
