package cn.qualelor.cartoon.ui.message;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpConversationImlibBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.ChatMessageListener;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.presenter.ChatMessageHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.RongMessageDispatcher;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.PersonalHomeClickListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * 描述:进入到悄悄话的页面详细消息页面
 */
public class ZpNewSessionPageActivity extends BaseActivity implements View.OnClickListener,
        ChatMessageListener, RongMessageDispatcher.MessageListener, RongIM.OnSendMessageListener {

    private TextView muteTipView;

    /**
     * 用户标示
     */
    private String userSign;

    /**
     * 当前登录的用户ID
     */
    private String currentUserId;

    /**
     * 目标ID
     */
    private String targetId;

    /**
     * 目标的用户URI
     */
    private String userUri;

    /**
     * 当前登录的用户名
     */
    private String nickname;

    /**
     * 会话的标题
     */
    private String title;

    /**
     * 当前应用的对象
     */
    private AppContext appContext;

    /**
     * 会话的类型
     */
    private Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;

    private ChatManager actionHelper;
    private ChatMessageHelper conversationHelper;

    private CountDownLatch latch;

    // 默认接收
    private boolean visible = true;
    private boolean enabled = true;

    private boolean sendPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_new_session_page_activity);

        // appContext must be set before initIntentData, which reads the logged-in user's face, id
        // and name from it.
        appContext = AppUtils
                .getAppContext(ZpNewSessionPageActivity.this);

        actionHelper = new ChatManager(this);

        initIntentData();
        initViews();

        conversationHelper = new ChatMessageHelper();

        // This is called after initViews because onBlacklistStatus changes muteTipView, which has to be
        // bound before any blacklist state is applied.
        actionHelper.queryBlacklistStatus(targetId);

        // This is registered on the shared RongIM instance, so onSend and onSent of this screen
        // see outgoing messages while it stays registered.
        RongIM.getInstance().setSendMessageListener(this);
    }


    /**
     * 加载数据
     */
    private void initIntentData() {
        // All values come from the intent's data URI. A missing URI throws NullPointerException
        // here, and a missing query parameter leaves the field null.
        targetId = getIntent().getData().getQueryParameter("targetId");
        title = getIntent().getData().getQueryParameter("title");
        userUri = getIntent().getData().getQueryParameter("user_uri");
        String path = getIntent().getData().getPath();
        // The last path segment must match a ConversationType constant name. Locale.US keeps
        // upper-casing the same under every device locale, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        conversationType = Conversation.ConversationType.valueOf(getIntent().getData().getLastPathSegment().toUpperCase(Locale.US));
        userSign = appContext.getUserFace();// 得到当前登录用户的信息

        // Concatenation with an empty string turns the id into its text form.
        currentUserId = appContext.getUserId() + "";
        nickname = appContext.getUserName();
        // The listener is set on the shared RongIM instance, so it applies to every conversation
        // screen until it is replaced. Returning true marks an event handled; returning false
        // leaves it to the kit's default handling.
        RongIM.getInstance().setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                PersonalHomeClickListener  mPersonalHomeClickListener = new PersonalHomeClickListener();
                // Tapping a portrait opens that user's home page, with the conversation type of
                // the tapped conversation passed along.
                mPersonalHomeClickListener.openPersonalHomeWithSession(ZpNewSessionPageActivity.this, userInfo.getUserId(), conversationType);
                return true;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String s) {
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }
        });

    }


    private void initViews() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("进入私信界面", "进入私信界面");
        EventTracker.trackEvent(mThis, map, "event_plaza_privatemsg_pv", "event_plaza_privatemsg_uv", 278);

        RelativeLayout backLayout = ((RelativeLayout) findViewById(R.id.back_layout));// 返回
        RelativeLayout go2RightLayout = ((RelativeLayout) findViewById(R.id.rl_go_home_right));// 右侧的布局
        ImageView rightImg = (ImageView) findViewById(R.id.i_right);
        rightImg.setImageResource(R.mipmap.liato_diandian);

        TextView titleTxt = (TextView) findViewById(R.id.title_txt);// 标题
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(StringUtils.toDisplayText(title));
        }
        // The options button is shown only for conversation type value 1. Other types hide it, so
        // no options dialog can be opened from them.
        if (conversationType.getValue() == 1) {
            go2RightLayout.setVisibility(View.VISIBLE);
        } else {
            go2RightLayout.setVisibility(View.GONE);
        }
        muteTipView = ((TextView) findViewById(R.id.pingbi));// 屏蔽提示栏


        backLayout.setOnClickListener(this);
        go2RightLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                // Unread state is cleared before the activity is finished.
                conversationHelper.clearUnreadStatus(targetId, conversationType);
                AppUtils.finishActivity(ZpNewSessionPageActivity.this);
                break;

            case R.id.rl_go_home_right:
                // visible is passed so the dialog reflects whether messages from the target are
                // currently received.
                actionHelper.showChatOptionsDialog(this, targetId, visible, conversationType);
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(Message msg, int left) {
    }

    @Override
    public void onMessage(ZpConversationImlibBead conversation, boolean read) {
    }

    @Override
    public void onLoadResult(int left) {
    }


    /**
     * received true means messages from the target are received, and the mute tip is hidden; false
     * shows the tip. The value is kept in visible for onSend and the options dialog.
     */
    @Override
    public void onBlacklistStatus(boolean received) {
        visible = received;

        if (visible) {
            muteTipView.setVisibility(View.GONE);
        } else {
            muteTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHistoryCleared() {
        sendPending = true;
    }

    @Override
    public Message onSend(Message outmessage) {
        if (sendPending) {
            sendPending = false;
        }

        // Sending while receiving is off takes the target off the blacklist.
        if (!visible)
            actionHelper.removeFromBlacklist(targetId, this);

        // The message is returned unchanged, so it is sent as composed.
        return outmessage;
    }


    @Override
    public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {

        // Returning false leaves the kit's own handling of the send result in place.
        return false;
    }


    @Override
    public void onBackPressed() {
        // After the default back handling, unread state is cleared and the session list is asked
        // to refresh. conversationHelper and the static callback are checked for null because
        // either may not be set.
        super.onBackPressed();
        if(conversationHelper!=null) {
            conversationHelper.clearUnreadStatus(targetId, conversationType);
        }
        if(NewSquareMessageFragment.callback!=null){
            NewSquareMessageFragment.callback.refresh(MessageRefreshType.SESSION);
        }
    }
}
