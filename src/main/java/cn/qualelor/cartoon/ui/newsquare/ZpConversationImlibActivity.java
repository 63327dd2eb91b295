/*
 * Shows a one-to-one chat screen: it loads stored history into a message list, sends text after a
 * content check, and appends sent and incoming messages as they arrive. The list belongs to this
 * activity but ChatMessageHelper fills it and reports back through the ChatMessageListener
 * callbacks. Each report posts a what=2 message to the handler, which redraws the adapter and
 * scrolls. Pull-to-refresh asks the helper for messages older than the first one held and records
 * the counts the handler needs to keep the view in place. ChatManager reconnects, reads the
 * blacklist state and lifts a block before a send. RongMessageDispatcher forwards incoming
 * messages to onMessageReceived until onDestroy removes the listener.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ConversationAdapter;
import cn.qualelor.cartoon.bean.ZpConversationImlibBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.ChatMessageListener;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.presenter.ChatMessageHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.RongMessageDispatcher;
import cn.qualelor.cartoon.ui.message.MessageType;
import cn.qualelor.cartoon.ui.message.NewSquareMessageFragment;
import cn.qualelor.cartoon.util2.EventTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own refresh, click, chat-result and incoming-message listener, so every callback
 * below works on the fields of this one instance.
 */
public class ZpConversationImlibActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ChatMessageListener, RongMessageDispatcher.MessageListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView sendButton;
    private EditText inputEditText;
    private TextView blockView;

    private ConversationAdapter adapter;
    /**
     * The adapter and the helper receive this same list instance, so items added by either side
     * appear after the next notify. It is null after onDestroy, and each callback checks for that.
     */
    private List<ZpConversationImlibBead> messageList = null;

    private String title;
    private String userId;
    private String userUri;
    private String currentUserId;
    private String currentUserIdText;

    /**
     * Read from the "conType" extra, with 0 as the default. It is passed to every helper call, and
     * a value of 0 also shows the right-hand menu button.
     */
    private int conType;

    private AppContext appContext;
    private ChatMessageHelper messagePresenter;
    private ChatManager conversationPresenter;

    private boolean cleared;
    /**
     * Set to true by onHistoryCleared and reset to false at the start of each send.
     */
    private boolean loadingDone = false;
    private boolean canChat = true; //是否可以聊天

    /**
     * The last visible adapter position, captured at the moment a refresh starts.
     */
    private int scrollOffset = 0;
    /**
     * The list size just before older messages are loaded. The handler uses it to tell how many
     * items were inserted at the top.
     */
    private int lastItemCount;

    /**
     * A single handler carries every redraw request, so list changes made from callbacks are drawn
     * on the thread that owns this handler.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    try {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // 0: scroll to the newest message, otherwise keep the position after loading older ones
                        int type = (int) msg.obj;
                        if (type == 0) {
                            if (messageList != null && messageList.size() > 0) {
                                recyclerView.scrollToPosition(messageList.size() - 1);
                            }
                        } else {
                            // Does nothing unless the list grew. For example, with 20 items before
                            // the refresh, a last visible position of 19 and 10 older items
                            // loaded, it scrolls to 30 - 20 + 19 - 1 = 28.
                            if (messageList != null && messageList.size() > lastItemCount) {
                                recyclerView.scrollToPosition(messageList.size() - lastItemCount + scrollOffset - 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_conversation_imlib);
        appContext = AppUtils.getAppContext(this);
        messagePresenter = new ChatMessageHelper(this);
        // The order matters: initArgs needs appContext, and initRecycler must create messageList
        // before loadLocalHistory receives it.
        initArgs();
        initViews();
        initRecycler();
        initRefresh();
        // -1 is the same start id that onRefresh passes when no message is held yet.
        messagePresenter.loadLocalHistory(userId, conType, -1, messageList, true);

        conversationPresenter = new ChatManager(this);
        conversationPresenter.reconnectIfDisconnected(this);

        conversationPresenter.queryBlacklistStatus(userId);
        // The dispatcher is registered first and this activity is then added as a listener.
        // onDestroy only removes the listener.
        RongMessageDispatcher.getInstance().registerListener();
        RongMessageDispatcher.getInstance().addListener(this);
    }

    private void initArgs() {
        userId = getIntent().getStringExtra("userid");
        userUri = getIntent().getStringExtra("user_uri");
        title = getIntent().getStringExtra("title");
        conType = getIntent().getIntExtra("conType", 0);
        currentUserId = appContext.getUserFace();
        // Concatenating with "" turns the numeric user id into text. The helper receives this text
        // both when sending and when handling received messages.
        currentUserIdText = "" + appContext.getUserId();
    }

    private void initViews() {
        HashMap<String, String> map = new HashMap<>();
        map.put("进入私信界面", "进入私信界面");
        EventTracker.trackEvent(mThis, map, "event_plaza_privatemsg_pv", "event_plaza_privatemsg_uv", 278);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        RelativeLayout rlGoHomeRight = (RelativeLayout) findViewById(R.id.rl_go_home_right);
        ImageView goHomeImage = (ImageView) findViewById(R.id.i_right);
        blockView = (TextView) findViewById(R.id.pingbi);
        goHomeImage.setImageResource(R.mipmap.liato_diandian);
        // Only conversation type 0 shows the right-hand layout. For any other type it keeps its
        // layout visibility.
        if (conType == 0) {
            rlGoHomeRight.setVisibility(View.VISIBLE);
        }

        TextView tv_title = (TextView) findViewById(R.id.title_txt);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(StringUtils.toDisplayText(title));
        }

        sendButton = (TextView) findViewById(R.id.b_sen);
        inputEditText = (EditText) findViewById(R.id.editText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);

        sendButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        rlGoHomeRight.setOnClickListener(this);
        recyclerView.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Any scroll state change, including the start of a drag, closes the soft keyboard.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }
        });
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        adapter = new ConversationAdapter(messageList, this);
        adapter.setAvatarUrls(userUri, currentUserId);
        recyclerView.setAdapter(adapter);
    }

    private void initRefresh() {
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The position is stored so that the handler can restore roughly the same view after
            // older items are inserted above it.
            scrollOffset = layoutManager.findLastVisibleItemPosition();
        }
        int topMessageId = -1;
        long timeLimit = 0L;
        if (messageList != null) {
            lastItemCount = messageList.size();
            int size = messageList.size();
            if (size > 0) {
                // Index 0 holds the oldest message because onMessage always appends at the end, so
                // its id and time mark where the older page starts.
                topMessageId = messageList.get(0).getMessageId();
                timeLimit = messageList.get(0).getDateTime();
            }
            // With an empty list, -1 and 0 are passed. The refresh spinner is stopped later, in
            // onLoadResult.
            messagePresenter.loadMessages(userId, conType, topMessageId, timeLimit, messageList, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                AppUtils.closeActivity(this);
                break;
            case R.id.recyclerView:
                hideKeyboard();
                break;
            case R.id.swlayout:
                hideKeyboard();
                break;
            case R.id.b_sen:
                // Only the trimmed text is tested for emptiness. The check further down receives
                // the text as typed, surrounding spaces included.
                String content = inputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    AppUtils.showToast(this, "不能发送空白消息");
                    // The early return leaves the button enabled, so the user can type and try
                    // again.
                    sendButton.setClickable(true);
                    return;
                }

                // The static callback tells the message list screen to update whenever a send is
                // attempted.
                if (NewSquareMessageFragment.callback != null) {
                    NewSquareMessageFragment.callback.notifyUpdate(MessageType.DEFAULT);
                }
                // Without a network connection nothing is sent and no message is shown.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    loadingDone = false;
                    cleared = true;
                    if (!canChat) {
                        // The block is lifted only when onBlacklistStatus last reported false,
                        // before the content check begins.
                        conversationPresenter.removeFromBlacklist(userId, this);
                    }
                    // This stays disabled until a check callback fails or onMessage reports
                    // the user's own message.
                    sendButton.setClickable(false);

                    AppUtils.checkChatContent(this, appContext.getUserId(), appContext.getUserName(),
                            inputEditText.getText().toString(), new AppUtils.ChatSendCallback() {

                                @Override
                                public void onPassed(String ctn) {
                                    // The toasts need a Looper on the calling thread.
                                    // Looper.prepare throws if the thread already has one, so
                                    // these callbacks must arrive on a thread without a Looper.
                                    // Looper.loop then blocks that thread; the send reports on the
                                    // main thread, so here the loop is quit at once; after a toast
                                    // it is quit 3.5 s on, once the 2 s toast has come and gone.
                                    Looper.prepare();
                                    // Sends the text returned by the check, not the field
                                    // contents. The result comes back through onMessage with
                                    // sentByMe set to true.
                                    messagePresenter.sendTextMessage(userId, ctn,
                                            currentUserIdText, conType, ZpConversationImlibActivity.this);
                                    Looper.myLooper().quit();
                                    Looper.loop();
                                }

                                @Override
                                public void onViolation(String msg) {
                                    // The button is re-enabled through runOnUiThread because this
                                    // callback runs off the main thread.
                                    runOnUiThread(() -> sendButton.setClickable(true));
                                    Looper.prepare();
                                    AppUtils.makeToast(ZpConversationImlibActivity.this, "聊天内容涉嫌违规，发送失败", Toast.LENGTH_SHORT);
                                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                                    Looper.loop();
                                }

                                @Override
                                public void onRejected(String s) {
                                    runOnUiThread(() -> sendButton.setClickable(true));
                                    Looper.prepare();
                                    AppUtils.makeToast(ZpConversationImlibActivity.this, "聊天内容涉嫌违规，发送失败", Toast.LENGTH_SHORT);
                                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                                    Looper.loop();
                                }

                                @Override
                                public void onNetworkError(IOException e) {
                                    runOnUiThread(() -> sendButton.setClickable(true));
                                    Looper.prepare();
                                    AppUtils.makeToast(ZpConversationImlibActivity.this, "网络出错啦，请重试", Toast.LENGTH_SHORT);
                                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                                    Looper.loop();
                                }
                            });

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The super call runs first, and the keyboard is hidden afterwards.
        super.onBackPressed();
        hideKeyboard();
        if (loadingDone) {

        }
        if (messagePresenter != null) {
        }
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputEditText != null) {
            inputEditText.clearFocus();
            im.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onMessageReceived(io.rong.imlib.model.Message message, int result) {
        // Incoming messages are ignored when the screen was opened without a "userid" extra.
        if (!TextUtils.isEmpty(userId)) {
            if (NewSquareMessageFragment.callback != null) {
                NewSquareMessageFragment.callback.notifyUpdate(MessageType.DEFAULT);
            }
            if (messagePresenter != null) {
                messagePresenter.onMessageReceived(message, userId, currentUserIdText);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly. The method returns false for every key and never
        // calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public void onMessage(ZpConversationImlibBead bead, boolean sentByMe) {
        // Re-enables the send button even when the bead is null.
        if (sentByMe) {
            sendButton.setClickable(true);
        }
        if (bead != null) {
            if (messageList != null) {
                messageList.add(bead);
                // obj 0 makes the handler scroll to the newest message.
                handler.sendMessage(handler.obtainMessage(2, 0));
                if (sentByMe) {
                    // The input is cleared only after the user's own message has been added, so
                    // the text stays if the send reports nothing.
                    inputEditText.setText("");
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (messagePresenter != null) {

        }
    }

    @Override
    public void onLoadResult(int type) {
        // Type 1 skips the redraw here. onHistoryCleared posts its own type-1 update.
        if (type != 1) {
            handler.sendMessage(handler.obtainMessage(2, type));
        }
        if (refreshLayout != null) {
            // The spinner stops on every result type, including type 1, which skips the redraw.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onHistoryCleared() {
        if (messageList != null) {
            // Empties the shared list. loadingDone is set only while the list still exists.
            messageList.clear();
            loadingDone = true;
        }
        // With the list now empty, the type-1 branch finds no growth and does not scroll.
        handler.sendMessage(handler.obtainMessage(2, 1));
    }

    @Override
    public void onBlacklistStatus(boolean chat) {
        // A false value shows the block banner and makes the next send call removeFromBlacklist
        // first.
        canChat = chat;
        if (canChat) {
            blockView.setVisibility(View.GONE);
        } else {
            blockView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageList != null) {
            // After this, any late callback sees a null list and adds nothing.
            messageList.clear();
            messageList = null;
        }
        RongMessageDispatcher.getInstance().removeListener(this);
    }
}
