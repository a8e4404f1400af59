/*
 * Base activity for screens with a header holding a title and a right button. init looks these
 * views up right after BaseActivity.onCreate, so a layout containing text_title and btn_right must
 * already be set by then. Otherwise findViewById returns null and the setVisibility call in init
 * throws. The right button stays hidden until setRightButton supplies its caption and listener.
 */
package kr.co.dalrino.starg.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kr.co.dalrino.starg.R;

public abstract class HeaderBaseActivity extends BaseActivity {
    TextView mTextTitle;
    Button mBtnRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void init(){
        mTextTitle = findViewById(R.id.text_title);
        mBtnRight = findViewById(R.id.btn_right);
        // INVISIBLE keeps the button's layout space, so the title does not shift when it appears.
        mBtnRight.setVisibility(View.INVISIBLE);
    }

    public void setTitle(String title){
        mTextTitle.setText(title);
    }

    /**
     * Writes the resource string into the header view instead of passing it to the Activity's own
     * title.
     */
    @Override
    public void setTitle(int title){
        mTextTitle.setText(title);
    }

    public void setRightButton(String title, View.OnClickListener listener){
        mBtnRight.setText(title);
        mBtnRight.setOnClickListener(listener);
        mBtnRight.setVisibility(View.VISIBLE);
    }

    public void setRightButton(int title, View.OnClickListener listener){
        mBtnRight.setText(title);
        mBtnRight.setOnClickListener(listener);
        mBtnRight.setVisibility(View.VISIBLE);
    }
}
