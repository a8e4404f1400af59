/*
 * A fragment that lists the user's chat matches from MessageMngr. Entries with a null idx are
 * drawn as a single centered message and cannot be clicked. onResume registers for the message
 * events, stores any "idx" argument and asks MessageMngr to reload. Each event rebuilds the list
 * and, the first time, opens the chat named by that argument. A long press confirms leaving a chat
 * and posts lounge/quit. On success the chat's local messages are deleted and the list reloads. On
 * error the list reloads once the alert is dismissed.
 */
package kr.co.dalrino.starg.ui.main.match;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ControlUtil;
import app.util.JSONUtil;
import app.util.TextUtil;
import app.util.TimeUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.chat.ChatMessage;
import kr.co.dalrino.starg.chat.DBTask;
import kr.co.dalrino.starg.chat.MatchInfo;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.chat.TinDBHelper;
import kr.co.dalrino.starg.controls.BaseFragment;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.inbox.InboxActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.json.JSONObject;

/**
 * Chat list screen; rows come from MessageMngr and refresh on EVTID_NEW_MESSAGE and EVTID_MSGMNGR_READY.
 */
public class MatchFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, EventDispatcher.OnEventDispatchedListener, View.OnClickListener,
        UICommandIntf, AdapterView.OnItemLongClickListener, Command.OnCommandCompletedListener {
    @Override
    protected String getScreenName() {
        return "채팅목록";
    }

    ArrayAdapter<MatchInfo> adapter;
    ListView listView;
    /**
     * The chat id to open once the list is ready, taken from the fragment arguments; "0" means
     * there is no chat waiting to be opened.
     */
    String matchIdx;
    View unread;

    @Override
    public void onResume() {
        super.onResume();
        EventDispatcher.getInstance().registerObserver(Constants.EVTID_NEW_MESSAGE, this);
        EventDispatcher.getInstance().registerObserver(Constants.EVTID_MSGMNGR_READY, this);
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            matchIdx = bundle.getString("idx", "0");
            // Clearing the arguments keeps a later onResume from reading the same "idx" again and
            // reopening that chat.
            bundle.clear();
        }
        // Reload is asynchronous; the list refreshes when EVTID_NEW_MESSAGE or EVTID_MSGMNGR_READY
        // arrives.
        reload();
        updateInboxNew();
    }

    @Override
    public void onPause() {
        // Removing the observers here, mirroring onResume, stops updates to the list while the
        // fragment is paused.
        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_NEW_MESSAGE, this);
        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_MSGMNGR_READY, this);
        super.onPause();
    }

    @Override
    public void reload()
    {
        MessageMngr.getInstance().reload(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match, container, false);
        view.findViewById(R.id.btn_heart).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.text_credit).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.btn_logo).setOnClickListener(this);
        unread = view.findViewById(R.id.view_unread);

        listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        adapter = new ArrayAdapter<MatchInfo>(getActivity(), 0)
        {
            @Override
            public int getViewTypeCount() {
                // Two view types keep the ListView from handing a recycled placeholder TextView to
                // getItemView, or a message row to getEmptyView.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                MatchInfo info = adapter.getItem(position);
                return info.idx == null ? 0 : 1;
            }

            @Override
            public boolean isEnabled(int position) {
                MatchInfo info = adapter.getItem(position);
                // Placeholder rows (null idx) are disabled, so taps on them do not reach
                // onItemClick.
                return info.idx != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MatchInfo info = adapter.getItem(position);
                return info.idx == null ?
                        getEmptyView(info, position, convertView, parent) :
                        getItemView(info, position, convertView, parent);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);

        // Fills the list right away with whatever MessageMngr already holds, before any event
        // arrives.
        updateList();

        return view;
    }

    View getEmptyView(MatchInfo info, int position, View convertView, ViewGroup parent)
    {
        TextView textView;

        if(convertView == null)
            convertView = textView = new TextView(getActivity());
        else
            textView = (TextView)convertView;

        // 200 dp of top and bottom padding, converted to pixels, centers the message vertically in
        // the list.
        int padding = (int)AppInfo.getInstance().DPToPixel(200.0f);

        if (!MyProfile.getInstance().getMemberStatus().equals("activated")) {
            textView.setText(R.string.CHAT_BLOCKED);
            textView.setTextSize(17.0f);
        } else {
            textView.setText(R.string.CHAT_EMPTY);
            textView.setTextSize(20.0f);
        }
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setPadding(0, padding, 0, padding);
        textView.setGravity(Gravity.CENTER);

        return convertView;
    }

    View getItemView(MatchInfo info, int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_message_summary, parent, false);
        }

        // A positive quit time means the chat was left, and that text takes priority over every
        // message case below.
        boolean quit = info.quitTime > 0.0;

        String name;
        if( TextUtil.isEmpty(info.profile.username) )
            name = getString(R.string.UNKNOWN);
        else
            name = info.profile.username;

        TextView tvName = convertView.findViewById(R.id.tv_row_nickname);
        tvName.setText(name);

        TextView tvTextMessage = convertView.findViewById(R.id.tv_row_message);
        TextView tvDateMessage = convertView.findViewById(R.id.tv_row_date);

        long time = 0;
        if(quit)
        {
            tvTextMessage.setText( String.format(Constants.getString(R.string.CHAT_QUIT), name) );
            tvTextMessage.setTextColor(0xff303030);
            time = info.getQuitTimeMilli();
        }
        else if(info.last > info.read[0]
                &&! (info.lastMessage == null
                    || info.lastMessage.getDirection() != ChatMessage.Direction.Receive) )
        {
            // Reached when last is newer than read[0] and the last message was received. For
            // example, last=200 and read[0]=150 with an incoming last message show the new-message
            // text, while a sent last message falls through to show its own text.
            tvTextMessage.setText(Constants.getString(R.string.CHAT_NEW_MESSAGE));
            tvTextMessage.setTextColor(0xff303030);
            time = info.getLastMilli();
        }
        else if( info.lastMessage != null )
        {
            tvTextMessage.setText( info.lastMessage.getMessage() );
            tvTextMessage.setTextColor(0xff303030);
            time = info.lastMessage.getTimeLong();
        }
        else if( info.getLastMilli() == 0 )
        {
            // Without any last activity, the row prompts the user to start the match and shows the
            // match creation time.
            tvTextMessage.setText( Constants.getString(R.string.CHAT_START_MATCH) );
            tvTextMessage.setTextColor(0xff303030);
            time = info.getTimeMilli();
        }
        else
        {
            tvTextMessage.setText("");
            tvTextMessage.setTextColor(0xff303030);
            time = info.getLastMilli();
        }

        tvDateMessage.setText( TimeUtils.getDateTimeString(time) );
        SimpleDraweeView photo = convertView.findViewById(R.id.iv_photo);
        ControlUtil.setPhotoImageViewFromArray(photo, info.profile.photo );

        // The MatchInfo is attached to the photo so onClick can open that match's profile.
        photo.setTag(info);
        photo.setOnClickListener(this);

        // The new badge shows when nothing was ever read, when the last activity is newer than
        // both read[0] and localLast, or when the quit happened after the last read. For example,
        // read[0]=100, last=120 and localLast=130 leave the badge hidden.
        boolean showNew = (info.read[0] == 0.0)
                || (info.last > info.read[0] && info.last > info.localLast)
                || info.quitTime > info.read[0];
        convertView.findViewById(R.id.iv_new_image)
                .setVisibility( showNew ? View.VISIBLE : View.INVISIBLE);
        // The rocket icon is hidden only when the match is both liked and related.
        boolean hideRocket = info.like && info.related;

        convertView.findViewById(R.id.iv_rocket_image)
                .setVisibility(hideRocket ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MatchInfo matchInfo = adapter.getItem(position);
        startChatMessageActivity(matchInfo.idx);
    }

    @Override
    public void onEventDispatched(int eventId, Object eventObj) {
        switch (eventId) {
            case Constants.EVTID_NEW_MESSAGE:
            case Constants.EVTID_MSGMNGR_READY:
                updateList();
                // The pending chat opens on the first event after resume. Resetting it to "0"
                // keeps later events from opening it again.
                if(!matchIdx.equals("0"))
                {
                    startChatMessageActivity(matchIdx);
                    matchIdx = "0";
                }
                break;
        }
    }

    void updateList() {
        // The list is rebuilt from scratch each time. If MessageMngr returns null, the list stays
        // empty.
        adapter.clear();
        MatchInfo[] infos = MessageMngr.getInstance().getMatchInfos();
        if( infos != null )
        {
            adapter.addAll(infos);

            // Dividers are hidden when there are no entries or the first entry is a placeholder,
            // so the single message row has no line under it.
            if( infos.length == 0 || (infos[0] == null || infos[0].idx == null) )
               listView.setDividerHeight(0);
            else
                listView.setDividerHeight(1);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logo:
                startInboxActivity();
                break;
            case R.id.iv_photo:
                startProfileViewActivity((MatchInfo)v.getTag());
                break;
        }
    }

    void startChatMessageActivity(String matchId) {
        Intent intent = new Intent(getActivity(), ChatMessageActivity.class);
        intent.putExtra("matchId", matchId);
        getActivity().startActivity(intent);
    }

    void startInboxActivity() {
        Intent intent = new Intent(getBaseActivity(), InboxActivity.class);
        startActivity(intent);
    }

    void updateInboxNew() {
        double inboxReadTime = MyProfile.getInstance().inboxReadTime();
        JSONObject etc = JSONUtil.getJsonObject(MyProfile.getInstance().loungeInfo(), "etc");
        double inboxTime = JSONUtil.getJsonDouble(etc, "inbox", 0.0);
        // The dot shows when the lounge info's "inbox" time is later than the stored inbox read
        // time; a missing "inbox" key counts as 0.0.
        unread.setVisibility(inboxReadTime < inboxTime ? View.VISIBLE : View.INVISIBLE);
    }

    void startProfileViewActivity(MatchInfo matchInfo)
    {
        // Only profiles whose JSON has "info" open the profile screen; tapping any other photo
        // does nothing.
        if (matchInfo.profile.jsonObject.has("info")) {
            Intent intent = new Intent(getBaseActivity(), ProfileViewActivity.class);
            intent.putExtra("profile_type", "chat");
            intent.putExtra("profile", matchInfo.profile.jsonObject.toString());
            // Set before starting the screen so that its UICMD_RELOAD reaches onUICommand here.
            ProfileViewActivity.mUICommandIntf = this;
            startActivity(intent);
        }
    }

    @Override
    public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2) {
        switch (uiCommandId) {
            // UICMD_RELOAD from the profile screen triggers a reload.
            case Constants.UICMD_RELOAD:
                reload();
                break;
        }
    }

    /**
     * This tag lets onCommandCompleted route the lounge/quit response to handleQuitCommand.
     */
    final int CID_QUIT = 1;
    /**
     * Holds the row chosen by the latest long press. Both the request body and the success handler
     * read its idx.
     */
    MatchInfo deletingMatch;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        deletingMatch = adapter.getItem(position);
        AlertUtil.showAlertConfirm(getBaseActivity(), true,
                getString(R.string.CONFIRM_QUIT),
                getString(R.string.DELETE), getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDeleteRequest();
                    }
                }, null);
        // Returning true consumes the long press so the item click does not also open the chat.
        return true;
    }

    void sendDeleteRequest()
    {
        // This progress indicator is hidden in onCommandCompleted, which runs for every command
        // this fragment issues.
        AlertUtil.showProgress(getBaseActivity());

        JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/quit"));
        command.setTag(CID_QUIT);
        command.addPostBodyVariable("idx", deletingMatch.idx );
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        AlertUtil.hideProgress();
        int tag = command.getTag();
        switch (tag) {
            case CID_QUIT:
                handleQuitCommand((JSONCommand)command);
                break;
        }
    }

    void handleQuitCommand(JSONCommand command)
    {
        int errorCode = command.getErrorCode();
        // A non-zero error code shows the server's message and reloads the list when the alert is
        // dismissed.
        if(errorCode != 0)
        {
            AlertUtil.showAlertOK(getBaseActivity(), command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reload();
                }
            });
        }
        else
        {
            // On success, this chat's local messages are removed in a DBTask, keyed by
            // deletingMatch.idx as strings[0]. The reload below is issued right after without
            // waiting for that task.
            new DBTask<String>(true)
            {
                @Override
                protected Boolean handleDBTask(SQLiteDatabase db, String... strings) {
                    TinDBHelper.removeAllTargetChatMessage(db, strings[0]);
                    return true;
                }
            }.execute( deletingMatch.idx );
            reload();
        }
    }
}
