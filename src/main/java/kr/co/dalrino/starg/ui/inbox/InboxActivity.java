package kr.co.dalrino.starg.ui.inbox;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TimeUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.chat.MatchInfo;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.popup.ItemPopup;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

// 수신함 액티비티
public class InboxActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, AdapterView.OnItemClickListener, UICommandIntf, SwipeRefreshLayout.OnRefreshListener {

    final int CID_INBOX = 1;
    final int CID_RECEIVE_GIFT = 2;

    ArrayAdapter<JSONObject> mAdapter; // 어댑터
    View mViewFooter;
    ListView mListView; // 리스트뷰
    Button mBtnInbox; // 인박스 버튼
    Button mBtnGift; // 선물 버튼
    TextView mTextMessage; // 메세지 뷰
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected String getScreenName() {
        return "알림함";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        initControls();

        // 읽은 시간 설정
        DateTime dt = new DateTime();
        // This is stored in seconds to match the server's "time" field. It is set once per
        // creation, not on every resume.
        MyProfile.getInstance().setInboxReadTime(dt.getMillis()/1000); // 초단위로 저장
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads and switches back to the inbox tab, even if the gift tab was
        // showing.
        handleInbox(true);
    }

    // 컨트롤의 초기화
    void initControls(){
        mListView = findViewById(R.id.listview);
        mBtnInbox = findViewById(R.id.btn_inbox);
        mBtnGift = findViewById(R.id.btn_gift);
        mTextMessage = findViewById(R.id.text_message);
        findViewById(R.id.btn_close).setOnClickListener(this); // 리스너 추가

        mBtnInbox.setOnClickListener(this);
        mBtnGift.setOnClickListener(this);

        mViewFooter = getFooterItemView();
        swipeRefreshLayout = findViewById(R.id.layer_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    // 클릭 이벤트
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_inbox: // 편지함
                handleInbox(true);
                break;
            case R.id.btn_gift: // 선물함
                handleInbox(false);
                break;
            case R.id.text_message: // 메세지 클릭
                handleInbox(mBtnInbox.isSelected());
                break;
            case R.id.btn_receive: // 받기 클릭
                sendReceiveGiftCommand((JSONObject)v.getTag());
                break;
        }
    }

    // 편지함/선물함 전환 및 새로고침
    void handleInbox(boolean isInbox){
        mTextMessage.setVisibility(View.GONE); // 메세지 숨기기
        mBtnInbox.setSelected(isInbox); // 인박스 셀렉트
        mBtnGift.setSelected(!isInbox); // 선물 셀렉트
        // The footer is removed before each reload and added back only for a non-empty inbox. This
        // keeps it from being added twice and keeps it off the gift list.
        mListView.removeFooterView(mViewFooter); // 푸터 삭제
        if(mAdapter != null) { // 어댑터가 있다면
            mAdapter.clear(); // 데이터 삭제
            mAdapter.notifyDataSetChanged(); // 어댑터 변경을 알림
        }
        sendInboxRequest();
    }

    // 편지함 요청을 보냄
    void sendInboxRequest(){
        swipeRefreshLayout.setRefreshing(true);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("lounge/inbox"));
        cmd.setTag(CID_INBOX);
        cmd.setOnCommandResult(this);
        cmd.execute();
    }

    // 받기 요청을 보냄
    void sendReceiveGiftCommand(JSONObject data){
        swipeRefreshLayout.setRefreshing(true);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("lounge/receive"));
        command.addPostBodyVariable("idx", JSONUtil.getJsonString(data, "idx"));
        // The gift JSON rides on the command so the completion handler can read its type and
        // amount without looking up the row again.
        command.setData(data);
        command.setTag(CID_RECEIVE_GIFT);
        command.setOnCommandResult(this);
        command.execute();
    }

    // 요청이 완료 됬을때
    @Override
    public void onCommandCompleted(Command command) {
        swipeRefreshLayout.setRefreshing(false);
        // Both requests report back here, and the tag set when each command was built is the only
        // thing that tells them apart. Any new command needs its own CID and a case here.
        switch (command.getTag()){
            case CID_INBOX:
                handleInboxCommand((JSONCommand)command);
                break;
            case CID_RECEIVE_GIFT:
                handleReceiveGiftCommand((JSONCommand)command);
                break;
        }
    }

    // 받은 편지함
    void handleInboxCommand(JSONCommand command){
        if (command.getErrorCode() != 0) { // 에러일 경우
            AlertUtil.showAlertOK(this, command.getErrorMsg()); // 메세지 출력
        }
        else { // 정상일 경우
        	JSONArray rows;
        	// The key is chosen from whichever tab is selected when the response arrives, not when
        	// the request was sent. Inbox responses carry "text" and gift responses carry "item".
        	if(mBtnInbox.isSelected()){
        		rows = JSONUtil.getJsonArray(command.getBody(), "text");
        	}
        	else {
        		rows = JSONUtil.getJsonArray(command.getBody(), "item");
        	}
            if (rows.length() == 0) { // 비어 있다면
                mTextMessage.setText(mBtnInbox.isSelected() ? R.string.INBOX_EMPTY : R.string.GIFT_EMPTY); // 데이터 없음 표시
                mTextMessage.setVisibility(View.VISIBLE); // 데이터 없음 보이기
            }
            else { // 데이터가 있다면
                mAdapter = new ArrayAdapter<JSONObject>(this, 0) { // 익명 클래스로 선언
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        JSONObject data = mAdapter.getItem(position);
                        // The tab is checked on every getView call, so rows are always drawn with
                        // the layout of the current tab. handleInbox clears the adapter on a
                        // switch so old rows are not redrawn with the wrong layout.
                        return mBtnInbox.isSelected() ? getInboxItemView(data, convertView, parent) : getGiftItemView(data, convertView, parent);
                    }
                };
                if (mBtnInbox.isSelected()) { // 메일함이라면
                    mListView.removeFooterView(mViewFooter); // 다른 응답이 이미 붙인 풋터
                    mListView.addFooterView(mViewFooter); // 풋터 보이기
                }
                mListView.setAdapter(mAdapter); // 리스트에 어댑터 적용
                // Gift rows have no row click. Their action goes through the receive button
                // instead.
                mListView.setOnItemClickListener(mBtnInbox.isSelected() ? this : null); // 클릭 핸들러 지정
                // The adapter is new here, so this clear only matters if the creation above is
                // ever moved out of this branch.
                mAdapter.clear(); // 데이터 삭제
                for (int i = 0, cnt = rows.length(); i < cnt; i++) {
                    mAdapter.add(JSONUtil.getJsonObject(rows, i)); // 어댑터에 데이터 넣기
                }
                mAdapter.notifyDataSetChanged(); // 어댑터 변경 알림
            }
        }
    }

    // 선물 수신함
    void handleReceiveGiftCommand(JSONCommand command){
        if (command.getErrorCode() != 0) { // 오류시
            AlertUtil.showAlertOK(this, command.getErrorMsg()); // 오류 메세지 출력
        }
        else {
            String itemType = JSONUtil.getJsonString((JSONObject)command.getData(), "type", "");
            int amount = JSONUtil.getJsonInt((JSONObject)command.getData(), "amount", 0);
            // 아이템 팝업을 띄웁니다.
            ItemPopup p = new ItemPopup(this, popupController, this);
            p.setViewData(itemType, amount);
            p.show();
        }
    }

    // 받은 편지함 아이템뷰
    View getInboxItemView(JSONObject data, View convertView, ViewGroup parent){
        if(convertView == null){ // 뷰가 없다면 만든다
            convertView = LayoutInflater.from(this).inflate(R.layout.row_inbox_item, parent, false);
        }
        String profileIdx = JSONUtil.getJsonString(data, "profile", "0"); // 프로필 인덱스 추출
        JSONObject profile = getProfile(profileIdx); // 프로필의 인덱스로 프로필 값을 얻는다.
        String username = JSONUtil.getJsonString(JSONUtil.getJsonObject(profile, "info"), "username"); // 사용자 이름
        String photo = JSONUtil.getJsonString(JSONUtil.getJsonArray(profile, "photo"), 0); // 프로필 이미지 url 얻기

        SimpleDraweeView img = convertView.findViewById(R.id.image_photo); // 이미지 뷰 얻기
        if(photo != null){
            img.setImageURI(Uri.parse(Constants.getPhotoUrl(photo)));
        } else {
            img.setImageURI((Uri) null); // 재사용된 행의 이전 사진을 지운다
        }

        TextView textMessage = convertView.findViewById(R.id.text_message); // 메세지 뷰 얻기
        // Only members whose status is "activated" see the typed message. Everyone else gets the
        // UNKNOWN text for every row.
        if(MyProfile.getInstance().getMemberStatus().equals("activated")){ // 활성 회원일 때
        	// 타입별 문자열 리소스 얻기
        	String type = JSONUtil.getJsonString(data, "type", "UNKNOWN");
        	// The resource name is built from the type, so "like" looks up INBOX_LIKE. Every type
        	// the server sends needs a matching string with one format argument for the username.
        	int strId = getResources().getIdentifier("INBOX_" + type.toUpperCase(), "string", getPackageName());
            textMessage.setText(getString(strId, username != null ? username : getString(R.string.UNKNOWN))); // 텍스트 적용
        }
        else { // 활성 회원이 아니라면
            textMessage.setText(R.string.UNKNOWN); // 알 수 없음 표시
        }

        TextView textDate = convertView.findViewById(R.id.text_date); // 날짜 표시
        // The server sends seconds, so 1500000000 becomes 1500000000000 ms. A missing time gives
        // 0.
        long t = JSONUtil.getJsonLong(data, "time", 0) * 1000; // 초 단위를 밀리초로 변환
        textDate.setText(TimeUtils.getDateTimeString(t)); // 날짜 포맷 적용
        return convertView; // 뷰 리턴
    }

    // 선물 받기 아이템뷰
    View getGiftItemView(JSONObject data, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = LayoutInflater.from(this).inflate(R.layout.row_gift_item, parent, false); // 뷰가 없다면 만든다
        }
        String type = JSONUtil.getJsonString(data, "type", "UNKNOWN"); // 선물 타입
        int amount = JSONUtil.getJsonInt(data, "amount", 0); // 선물 수량

        SimpleDraweeView  iv = convertView.findViewById(R.id.image_photo);
        iv.setBackgroundResource(type.equals("life") ? R.drawable.ico_heart: R.drawable.ico_candy);

        TextView textMessage = convertView.findViewById(R.id.text_message); // 메세지 뷰
        // The same lookup is done for gifts, so "life" looks up GIFT_LIFE. That string takes the
        // amount as its argument.
        int strId = getResources().getIdentifier("GIFT_" + type.toUpperCase(), "string", getPackageName());
        textMessage.setText(getString(strId, amount));

        TextView textDate = convertView.findViewById(R.id.text_date); // 날짜 표시
        // Unlike "time" above, this value is not converted until it is shown. That keeps the 0
        // check meaning "no expiry".
        long t = JSONUtil.getJsonLong(data, "expiry_time", 0); // 초 단위, 0이면 무제한
        textDate.setText(t == 0 ? getString(R.string.UNLIMITED) : TimeUtils.getDateTimeString(1000*t));

        Button btnReceive = convertView.findViewById(R.id.btn_receive);
        // The tag carries the row's JSON to onClick, which passes it to sendReceiveGiftCommand.
        btnReceive.setTag(data);
        btnReceive.setOnClickListener(this); // 클릭 리스너

        return convertView; // 뷰 리턴
    }

    // 리스트뷰 하단의 정보
    View getFooterItemView(){
        TextView tv = new TextView(this); // 텍스트뷰를 동적으로 생성
        int padding = (int) AppInfo.getInstance().DPToPixel(20); // 20DP
        tv.setText(R.string.INBOX_BOTTOM_INFO); // 안내 메세지
        tv.setTextColor(Color.parseColor("#ffffff")); // 텍스트 색상
        tv.setTextSize(12); // 텍스트 사이즈
        // The 20dp top and bottom padding sets the footer's height.
        tv.setPadding(0, padding, 0, padding); // 상하 패딩값 때문에 늘어남
        tv.setGravity(Gravity.CENTER); // 센터 정렬
        return tv; // 뷰 리턴
    }

    // 프로필 정보 얻기
    JSONObject getProfile(String idx){
        // The profile is searched in lounge members first, then in match infos. Indexes are
        // compared as strings, and a missing "idx" counts as "0".
        JSONArray members = JSONUtil.getJsonArray(MyProfile.getInstance().loungeInfo(), "lounge");
        for(int i = 0, cnt = members.length(); i < cnt; i++) {
            JSONObject obj = JSONUtil.getJsonObject(members, i);
            if(obj != null && JSONUtil.getJsonString(obj, "idx", "0").equals(idx)) {
                return obj; // 같은 값이면 반환
            }
        }
        // 라운지에 없으면 매치 정보에서 찾는다
        MatchInfo[] matchInfos = MessageMngr.getInstance().getMatchInfos(); // 매치 정보 얻기
        for(MatchInfo mi : matchInfos){
            if(mi != null && mi.profile != null && mi.profile.idx.equals(idx)) {
                return mi.profile.jsonObject; // 같다면 반환
            }
        }
        // A null result leaves username and photo unset, and the row shows the UNKNOWN name.
        return null; // 없다면 널 리턴
    }

    // 매치 정보 얻기
    MatchInfo getMatchInfo(int idx){
        MatchInfo[] matchInfos = MessageMngr.getInstance().getMatchInfos(); // 매치 정보 얻기
        for(MatchInfo mi : matchInfos){
            // Unlike getProfile, this compares indexes as ints.
            if(mi.profile != null && JSONUtil.getJsonInt(mi.profile.jsonObject, "idx", 0) == idx) {
                return mi; // 찾았다면 반환
            }
        }
        return null; //없다면 널 리턴
    }


    // 아이템 클릭시
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is part of the list, so clicks on it reach this handler too.
        if(!mViewFooter.equals(view)){ // 푸터가 아니라면
            JSONObject item = mAdapter.getItem(position); // 클릭한 아이템 데이터
            if(item != null){ // 데이터가 있다면
                String type = JSONUtil.getJsonString(item, "type", ""); // 타입 문자열 얻기
                if(type.equals("like")){ // 좋아요인 경우
                    String profileIdx = JSONUtil.getJsonString(item, "profile", "0"); // 프로필 인덱스
                    JSONObject obj = getProfile(profileIdx); // 프로필 정보 얻기
                    if(obj != null){
                        // The activity is closed before the event is sent, and only when the
                        // profile was found. A like from an unknown profile does nothing.
                        finish(); // 창을 닫음
                        EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_LIKE, profileIdx); // 프로필 이벤트 전달
                    }
                }
                else if(type.equals("chat") || type.equals("match")){ // 채팅, Match 일 경우
                    int idx = JSONUtil.getJsonInt(item, "profile", 0); // 프로필 인덱스 추출
                    MatchInfo matchInfo = getMatchInfo(idx); // 매치 정보 추출
                    if(matchInfo != null){ // 정보가 있다면
                        finish(); // 창을 닫음
                        // The match's own idx is dispatched, not the profile index read from the
                        // row.
                        EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_CHAT, matchInfo.idx); // 채팅 이벤트 전달
                    }
                }
            }
        }
    }

    // 외부에서 UI 명령을 보낼 때 처리
    @Override
    public void onUICommand(int cmd, Object value1, int value2, int value3) {
        // UICMD_CLOSE_POPUP switches to the gift tab. All other commands are ignored.
        if(cmd == Constants.UICMD_CLOSE_POPUP)  {
            handleInbox(false); // 선물함으로 변경
        }
    }

    @Override
    public void onRefresh() {
        // A pull to refresh reloads the tab that is already selected.
        handleInbox(mBtnInbox.isSelected());
    }
}
