/*
 * Runs a startup sequence on a splash layout, then swaps in the tabbed main layout. checkUIState
 * is the hub: it runs on every resume and after each server or login reply. It picks the next step
 * from needServerCheck, the profile's login and auto-login state, and splashShown: server check,
 * main UI, auto-login, or the guide or intro screen. Once the main UI exists, tab fragments are
 * cached in mTabFragment, and dispatcher events or push extras in the intent choose a tab and hand
 * it an item id.
 */
package kr.co.dalrino.starg.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.AlertUtil;
import app.util.Logger;
import app.util.PrefUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoginCommand;
import kr.co.dalrino.starg.commands.ServerCommand;
import kr.co.dalrino.starg.controls.BaseFragment;
import kr.co.dalrino.starg.controls.SNSBaseActivity;
import kr.co.dalrino.starg.gcm.PushNotiManager;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.GuideActivity;
import kr.co.dalrino.starg.ui.login.IntroActivity;
import kr.co.dalrino.starg.ui.main.lounge.LoungeFragment;
import kr.co.dalrino.starg.ui.main.match.MatchFragment;
import kr.co.dalrino.starg.ui.main.more.MoreFragment;
import kr.co.dalrino.starg.ui.main.rating.RatingFragment;

import org.joda.time.DateTime;

public class MainActivity extends SNSBaseActivity implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, View.OnClickListener {

	final int CID_LOGIN = 1;
	final int CID_SERVER = 2;
	
	/**
	 * Guards initMainUI so the layout swap and observer registration happen once.
	 */
	boolean mainUIInitialized;
	/**
	 * Set before the 2-second delay starts, so the splash runs once; later passes through
	 * checkUIState go straight to the guide-or-intro choice.
	 */
	boolean splashShown;
	/**
	 * True from onCreate until a server check succeeds, so the check comes before anything else
	 * and is not repeated.
	 */
	boolean needServerCheck;
	
	int selectedTab = -1;
	BaseFragment[] mTabFragment;

	// 탭
	ImageButton mTabLounge, mTabReview, mTabChat, mTabMore;
	
	// 새 메시지 표시
	View mViewUnread;
	
	DelayedCommand splashCommand;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.writeLog("onCreate()");
		setContentView(R.layout.activity_main_splash);
		
		// GCM 등록
		PushNotiManager.registerPushNotiService(this);
		
		needServerCheck = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.writeLog("onResume()");
		
		checkUIState();
	}
	
	@Override
	protected String getScreenName() {
		return "메인화면";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_CHAT, this);
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_LIKE, this);
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_NEW_COUNT_UPDATED, this);
	}

	// 현재 상태를 검사하여 그 상태에 맞는 화면 등을 표시한다.
	void checkUIState() {
		// 서버에 점검을 해야 하는 상태이면 점검을 한다.
		if ( needServerCheck ) {
			// Progress is shown here and hidden in onCommandCompleted; handleServerCommand calls
			// back into checkUIState once the check passes.
			sendServerRequest();
			
		} else if ( MyProfile.getInstance().hasLoginData() ) {
			// 유저가 로그인되었다면 메인 UI를 표시한다.
			initMainUI();
			
			// Push extras are read from the current intent each time this branch runs;
			// handleTinCmd clears the intent after a command, so it is acted on once.
			handleTinCmd(getIntent());
			
		} else if ( MyProfile.getInstance().isAutoLoginEnabled() ) {
			// 자동로그인이 설정되여있다면 자동로그인을 실행한다.
			// 로그인 타입에 따라 로그인을 실행한다.
			if ( MyProfile.getInstance().getLoginType() == MyProfile.LoginType.Email ) {
				// Email auto-login is sent directly; any other type goes through the base class's
				// SNS re-login, whose success callback then sends the request.
				sendLoginRequest();
			
			} else {
				reloginSNSAccount();
			}
			
		} else if ( splashShown ) {
			// 가이드나 스플래시를 표시했다면 로그인 안내창을 표시한다.
			showGuideOrLoginActivity();
			
		} else {
			// 2초간 스플래시를 표시한다.
			splashShown = true;
			splashCommand = new DelayedCommand(2000);
			splashCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					showGuideOrLoginActivity();
				}
			});
			splashCommand.execute();
		}
	}
	
	// 가이드를 실행할것인지 아니면 로그인창을 실행할것인가를 결정한다.
	void showGuideOrLoginActivity() {
		// The guide opens without a result; when it closes, onResume reruns checkUIState and, with
		// the state unchanged, returns here, so the guide repeats until hasGuideShown reads true.
		boolean hasGuideShown = PrefUtil.getConfigBool(this, "hasGuideShown", false);
		if ( ! hasGuideShown ) {
			startGuideActivity();
			
		} else {
			startIntroActivity();
		}
	}
	
	// 가이드창 실행
	void startGuideActivity() {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
	}
	
	// 인트로창 실행 - 로그인창
	void startIntroActivity() {
		Intent intent = new Intent(this, IntroActivity.class);
		// Started for a result: a cancel from the intro screen closes this activity in
		// onActivityResult, while success falls through to onResume, which reruns checkUIState.
		startActivityForResult(intent, Constants.REQ_LOGIN);
	}
	
	@Override
	protected void handleSNSLoginSuccess(MyProfile.LoginType loginType, String accessToken) {
		// Stores the type and token in the profile, then sends a request built by
		// setLoginDataWithAutoLogin rather than from fields.
		MyProfile.getInstance().setLoginInfo(loginType, accessToken);
		sendLoginRequest();
	}
	
	@Override
	protected void handleSNSLoginFailed(boolean isCancel) {
		if ( ! isCancel ) {
			AlertUtil.showAlertOK(MainActivity.this, getString(R.string.FACEBOOK_LOGIN_HAS_FAILED), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyProfile.getInstance().logout();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == Constants.REQ_LOGIN && resultCode == RESULT_CANCELED) {
			// Backing out of the intro screen, which sets RESULT_CANCELED, ends this screen too.
			finish();
		
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	// 서버점검
	void sendServerRequest() {
		AlertUtil.showProgress(this);
		ServerCommand cmd = new ServerCommand(this);
		cmd.setTag(CID_SERVER);
		cmd.setOnCommandResult(this);
		cmd.execute();
	}
	
	// 로그인 요청
	void sendLoginRequest() {
		LoginCommand cmd = new LoginCommand(true);
		cmd.setLoginDataWithAutoLogin();
		cmd.setTag(CID_LOGIN);
		cmd.setOnCommandResult(this);
		cmd.execute();
	}
	
	// 메인 UI 초기화
	// 로그인 성공하였을때 메인화면을 표시하기 위해 레이아웃을 바꾼다.
	void initMainUI() {
		// Swaps the splash layout for the main one once; the findViewById calls in initControls
		// need this setContentView first.
		if ( ! mainUIInitialized ) {
			mainUIInitialized = true;
			
			setContentView(R.layout.activity_main);
			initControls();
		}
	}
	
	@Override
	public void onEventDispatched(int eventId, Object param) {
		switch ( eventId ) {
		case Constants.EVTID_CHAT:	// 채팅방 열기
		case Constants.EVTID_LIKE: {	// 라운지글 열기
			// EVTID_CHAT opens TAB_CHAT and EVTID_LIKE opens TAB_LOUNGE. The id goes into the
			// fragment's arguments before the tab is shown.
			int tabIdx = (eventId == Constants.EVTID_CHAT) ? Constants.TAB_CHAT : Constants.TAB_LOUNGE;
			
			// param은 채팅방아이디 또는 라운지글아이디
			String idx = (String)param;
			// Creates the tab's fragment on first use. Arguments are set only at creation; later
			// events update the same Bundle with putString.
			if ( mTabFragment[tabIdx] == null ) {
				mTabFragment[tabIdx] = getTabFragment(tabIdx);
				mTabFragment[tabIdx].setArguments(new Bundle());
			}
			
			// Example: a chat event with param "7" stores idx "7" in the chat tab's arguments,
			// then shows that tab by replace, not reload.
			mTabFragment[tabIdx].getArguments().putString("idx", idx);
			selectTab(tabIdx, false);
			break;
		}
		case Constants.EVTID_NEW_COUNT_UPDATED:	// 메시지 읽음/안읽음 상태가 변경되었을때
			handleUnreadMessage((Integer)param);
			break;
		}
	}
	
	void handleUnreadMessage(int newCount) {
		// A positive count shows the unread marker; zero or less hides it with INVISIBLE, which
		// keeps its layout space.
		mViewUnread.setVisibility(newCount > 0 ? View.VISIBLE : View.INVISIBLE);
	};
	
	@Override
	public void onCommandCompleted(Command cmd) {
		AlertUtil.hideProgress();
		
		int cmdId = cmd.getTag();
		switch ( cmdId ) {
		case CID_LOGIN:		// 로그인
			handleLoginCommand((LoginCommand)cmd);
			break;
			
		case CID_SERVER:	// 서버점검
			handleServerCommand((ServerCommand)cmd);
			break;
		}
	}
	
	// 로그인 결과 얻기
	void handleLoginCommand(LoginCommand cmd) {
		// Only a failed reply is tested for a network error, which waits on the retry or end
		// dialog. Any other failure logs out and falls through to checkUIState; success goes
		// straight there.
		int errCode = cmd.getErrorCode();
		
		// 에러가 있으면
		if ( errCode != 0 ) {
			
			// 네트워크 에러일때만
			if ( cmd.isNetworkError() ) {
				AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), "재시도", "종료", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendLoginRequest();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				return;
				
			} else {
				// 그렇지 않을때 로그아웃
				MyProfile.getInstance().logout();
			}
		}
		
		// 마지막 단계 처리
		checkUIState();
	}
	
	// 서버에서 서버 점검 결과 얻기
	void handleServerCommand(ServerCommand cmd) {
		// Three outcomes: code 0 clears needServerCheck, then finishes if isNeedFinish asks for it
		// or else continues startup. A network error offers retry or exit, and any other error
		// shows the server's message with a single button that closes the screen.
		if ( cmd.getErrorCode() == 0 ) {
			// 서버가 점검상태가 아닐때
			// 서버체크를 한번만 하기 위해 변수를 수정한다.
			needServerCheck = false;
			
			if ( cmd.isNeedFinish() ) {
				// 종료가 필요할때
				finish();
				
			} else {
				checkUIState();
			}
			
		} else if ( cmd.isNetworkError() ) {
			// 네트워크 에러일때 재시도창 표시
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), "재시도", "종료", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendServerRequest();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
		} else {
			// 얻어진 에러메시지가 있다면 - 점검에 대한 안내를 띄우고 종료한다.
			AlertUtil.showAlertOK(this, false, cmd.getErrorMsg(), "종료", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	/**
	 * reload true asks the current fragment to refresh itself with no transaction; false replaces
	 * the content area with the cached or newly created fragment. Each tab button's selected state
	 * comes from whether index equals its constant.
	 */
	void selectTab(int index, boolean reload) {
		int oldIndex = selectedTab;
		selectedTab = index;
		mTabLounge.setSelected(index == Constants.TAB_LOUNGE);
		mTabReview.setSelected(index == Constants.TAB_REVIEW);
		mTabChat.setSelected(index == Constants.TAB_CHAT);
		mTabMore.setSelected(index == Constants.TAB_MORE);
		
		if ( mTabFragment[index] == null ) {
			mTabFragment[index] = getTabFragment(index);
			mTabFragment[index].setArguments(new Bundle());
		}
		
		if (reload) {
			mTabFragment[index].reload();
		} else {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.replace(R.id.layout_contents, mTabFragment[index]);
			// 액티비티가 안정되기 전에 프래그먼트 트렌잭션을 수행하면 종종 에러가 남 (commit() 메소드를 사용하지 말고 아래의 것을 사용한다.)
			tr.commitAllowingStateLoss();
		}
	}
	
	void initControls() {
		mTabLounge = findViewById(R.id.tab_lounge);
		mTabReview = findViewById(R.id.tab_review);
		mTabChat = findViewById(R.id.tab_chat);
		mTabMore = findViewById(R.id.tab_more);
		
		mViewUnread = findViewById(R.id.view_unread);
		
		mTabLounge.setOnClickListener(this);
		mTabReview.setOnClickListener(this);
		mTabChat.setOnClickListener(this);
		mTabMore.setOnClickListener(this);
		
		mTabFragment = new BaseFragment[4];
		selectTab(Constants.TAB_LOUNGE, false);
		
		// Observers are registered after the fragment array exists, since onEventDispatched
		// indexes into it.
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_CHAT, this);
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_LIKE, this);
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_NEW_COUNT_UPDATED, this);
	}

	public BaseFragment getTabFragment(int position) {
		BaseFragment fragment = null;
		switch ( position ) {
		case Constants.TAB_LOUNGE:
			fragment = new LoungeFragment();
			break;
		case Constants.TAB_REVIEW:
			fragment = new RatingFragment();
			break;
		case Constants.TAB_CHAT:
			fragment = new MatchFragment();
			break;
		case Constants.TAB_MORE:
			fragment = new MoreFragment();
			break;
		}

		return fragment;
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.tab_lounge:
			selectTab(Constants.TAB_LOUNGE, selectedTab == Constants.TAB_LOUNGE);
			break;
		case R.id.tab_review:
			selectTab(Constants.TAB_REVIEW, selectedTab == Constants.TAB_REVIEW);
			break;
		case R.id.tab_chat:
			selectTab(Constants.TAB_CHAT, selectedTab == Constants.TAB_CHAT);
			break;
		case R.id.tab_more:
			selectTab(Constants.TAB_MORE, selectedTab == Constants.TAB_MORE);
			break;
		}
	}
	
	long backPressTime = 0;
	
	@Override
	public void onBackPressed() {
		if ( ! tryDismissPopupView() ) {
			// 닫을 팝업창이 없다면 2초 안에 한번 더 눌렀을때 종료한다.
			DateTime now = new DateTime();
			
			// Example: a first press at 10,000 ms stores that time and shows the toast. A second
			// press at 11,500 falls within 12,000 and exits; one at 12,500 starts the window over.
			if ( now.getMillis() > backPressTime + 2000 ) {
				backPressTime = now.getMillis();
				Toast.makeText(this, getString(R.string.PRESS_BACK_ONCE_MORE_TO_EXIT), Toast.LENGTH_SHORT).show();
				
			} else {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.writeLog("onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.writeLog("onStop()");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.writeLog("onRestart()");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if ( intent != null ) {
			// Replaces the stored intent so the next handleTinCmd, run from onResume once logged
			// in, sees the new push extras; a null intent keeps the old one.
			setIntent(intent);
		}
	}
	
	// 푸쉬에서 받은 tin cmd는 여기서 처리한다.
	void handleTinCmd(Intent intent) {
		if ( intent != null && intent.getExtras() != null ) {
			// 푸쉬로 받은 액션에 따라
			Bundle bundle = intent.getExtras();
			String cmd = bundle.getString("cmd");
			Logger.writeLog("cmd : " + cmd);
			
			if ( cmd != null ) {
				// A missing idx defaults to "0". The raw ids 16 and 12 below go straight to
				// onEventDispatched and act only if they equal one of its case constants.
				String idx = bundle.getString("idx", "0");		// idx는 채팅방아이디 또는 라운지글아이디임
				if ( cmd.equals("lounge") ) {
					// 라운지글 - 특정한 라운지글을 띄운다.
					onEventDispatched(16, idx);
					
				} else if ( cmd.equals("chat") ) {
					// 메시지를 보냈다면 - 채팅방을 띄운다.
					onEventDispatched(12, idx);
					
				} else if ( cmd.equals("heart") ) {
					selectTab(Constants.TAB_LOUNGE, false);
				}
				
				// 인텐드삭제
				setIntent(null);
			}
		}
	}
}
