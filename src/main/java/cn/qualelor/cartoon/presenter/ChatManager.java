package cn.qualelor.cartoon.presenter;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.dialog.ActionSheetDialog;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.listener.ChatMessageListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.ui.message.MessageType;
import cn.qualelor.cartoon.ui.message.NewSquareMessageFragment;
import cn.qualelor.cartoon.util2.CustomExtensionModule;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import cn.qualelor.cartoon.api2.ApiUrls;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Blacklist, unread-count, chat history and IM connection actions. Each constructor sets one
 * listener, and callbacks notify only the listeners that are set.
 */
public class ChatManager {

    private BlacklistListener          blacklistListener   = null;
    private PositionCallback unreadListener     = null;
    private ChatMessageListener        chatListener        = null;
    private Context                    context             = null;

    public ChatManager() {
    }

    public ChatManager(BlacklistListener listener) {
        this.blacklistListener = listener;
    }

    public ChatManager(PositionCallback unreadListener) {
        this.unreadListener = unreadListener;
    }

    public ChatManager(ChatMessageListener listener) {
        this.chatListener = listener;
    }


    /**
     * 将好友加入黑名单
     *
     */
    public void addToBlacklist(final String userId, final Context context) {
        if (RongIMClient.getInstance() != null) {
            RongIMClient.getInstance().addToBlacklist(userId, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    // Adding to the blacklist reports false and removing reports true.
                    // queryBlacklistStatus uses the same polarity.
                    if (ChatManager.this.blacklistListener != null) {
                        blacklistListener.onBlacklistStatus(false);
                    }

                    if (ChatManager.this.chatListener != null) {
                        chatListener.onBlacklistStatus(false);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Logger.log(ChatManager.class.getSimpleName(), "拉黑：" + errorCode);
                    if (context != null) {
                        AppUtils.showToast(context, "拉黑失败，请重新操作");

                        // The retry is a reconnect only. The blacklist call itself is not
                        // repeated.
                        new ChatManager().reconnect(context);
                    }
                }
            });
        }
    }

    /**
     * 获取所有未读消息数量
     */
    public void fetchUnreadCount() {
        if (RongIM.getInstance() != null) {
            // On error, and when RongIM is missing, the listener receives 0, so a set listener
            // always gets a number.
            RongIM.getInstance().getTotalUnreadCount(new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    Integer integer = (Integer) o;
                    int count = integer;
                    if (ChatManager.this.unreadListener != null) {
                        unreadListener.onPositionClick(count);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    if (ChatManager.this.unreadListener != null) {
                        unreadListener.onPositionClick(0);
                    }
                }
            });
        } else {
            if (unreadListener != null) {
                unreadListener.onPositionClick(0);
            }
        }
    }

    /**
     * 确认解除黑名单
     */
    public void confirmRemoveFromBlacklist(final String userId, final Context context) {
        //解除屏蔽
        new ConfirmDialog(context, context.getString(R.string.square_remove_unblock), context.getString(R.string.is_remove_unblock), new ConfirmDialog.Callback() {
            @Override
            public void onPositive() {
                // The removal runs only after the user confirms.
                removeFromBlacklist(userId, context);
            }

            @Override
            public void onNegative() {
            }
        }).show();
    }

    /**
     * 将好友从黑名单中解除
     */
    public void removeFromBlacklist(final String userId, final Context context) {
        if (RongIMClient.getInstance() != null) {
            RongIMClient.getInstance().removeFromBlacklist(userId, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    if (ChatManager.this.blacklistListener != null) {
                        blacklistListener.onBlacklistStatus(true);
                    }

                    if (ChatManager.this.chatListener != null) {
                        chatListener.onBlacklistStatus(true);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Logger.log(ChatManager.class.getSimpleName(), "解除屏蔽失败：" + errorCode);
                    if (context != null) {
                        AppUtils.showToast(context, "解除屏蔽失败，请重新操作");

                        new ChatManager().reconnect(context);
                    }
                }
            });
        }
    }

    /**
     * 查询好友是否在黑名单中
     */
    public void queryBlacklistStatus(final String userId) {
        // An empty userId returns without calling any listener.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (RongIMClient.getInstance() != null) {
            RongIMClient.getInstance().getBlacklistStatus(userId, new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    RongIMClient.BlacklistStatus status = (RongIMClient.BlacklistStatus) o;
                    if (ChatManager.this.blacklistListener != null) {
                        // Status value 1 maps to true and every other value to false, for both
                        // listeners.
                        if (status.getValue() == 1) {
                            blacklistListener.onBlacklistStatus(true);
                        } else {
                            blacklistListener.onBlacklistStatus(false);
                        }
                    }

                    if (ChatManager.this.chatListener != null) {
                        if (status.getValue() == 1) {
                            chatListener.onBlacklistStatus(true);
                        } else {
                            chatListener.onBlacklistStatus(false);
                        }
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                }
            });
        }
    }

    /**
     * 获取黑名单列表
     */
    public void fetchBlacklist() {
        if (RongIMClient.getInstance() != null) {
            RongIMClient.getInstance().getBlacklist(new RongIMClient.GetBlacklistCallback() {
                @Override
                public void onSuccess(Object o) {
                    // The returned array is not used.
                    String[] array = (String[]) o;
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {

                }
            });
        }
    }


    /**
     * 显示聊天功能弹窗
     * 包括屏蔽消息，清空聊天记录
     */
    public void showChatOptionsDialog(final Context context, final String userId, final boolean isBlocked, final Conversation.ConversationType conversationType) {
        // isBlocked chooses both the label and the action. When it is true, the item adds the user
        // to the blacklist.
        new ActionSheetDialog(context).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem(isBlocked ? "屏蔽消息" : "解除屏蔽", ActionSheetDialog.ActionSheetColor.Blue,
                        new ActionSheetDialog.ActionSheetListener() {
                            @Override
                            public void onClick(int position) {
                                //屏蔽 解除屏蔽
                                if (isBlocked) {
                                    addToBlacklist(userId, context);
                                } else {
                                    removeFromBlacklist(userId, context);
                                }
                            }
                        })
                .addSheetItem("清空聊天记录", ActionSheetDialog.ActionSheetColor.Blue, new ActionSheetDialog.ActionSheetListener() {
                    @Override
                    public void onClick(int position) {
                        confirmClearChatHistory(context, userId, conversationType);
                    }
                }).show();
    }

    /**
     * 确认清空聊天记录
     */
    public void confirmClearChatHistory(final Context context, final String userId, final Conversation.ConversationType type) {
        //清空聊天记录
        new ConfirmDialog(context, context.getString(R.string.empty_chat_record), context.getString(R.string.is_empty_chat_record), new ConfirmDialog.Callback() {
            @Override
            public void onPositive() {
                clearChatHistory(context, userId, type);
            }

            @Override
            public void onNegative() {

            }
        }).show();
    }

    /**
     * 清空聊天记录
     */
    private void clearChatHistory(final Context context, final String userId, final Conversation.ConversationType type) {
        if (RongIM.getInstance() != null) {
            // The local and server clears start together without waiting on each other. Only the
            // server result drives the callbacks below.
            RongIM.getInstance().clearMessages(type, userId, new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    Boolean aBoolean = (Boolean) o;
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                }
            });

            //同时清空服务器上的历史消息
            RongIMClient.getInstance().cleanRemoteHistoryMessages(type, userId, 0, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    if (ChatManager.this.chatListener != null) {
                        // Notifies listeners in order: the chat listener first, then the
                        // conversation is removed, then the static square message callback gets
                        // HISTORY_CLEARED.
                        ChatManager.this.chatListener.onHistoryCleared();
                    }
                    new SessionManager().removeConversation(userId, type);

                    if (NewSquareMessageFragment.callback != null) {
                        NewSquareMessageFragment.callback.onStatusChanged(MessageType.HISTORY_CLEARED);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    if (context != null) {
                        AppUtils.showToast(context, "清空失败，请重新操作");

                        new ChatManager().reconnect(context);
                    }
                }
            });
        }
    }

    public void startPrivateChat(Context context, String userid, String nickName, String userFace, int is_authv) {
        // The response handler reads this field, so a later call before the response arrives
        // replaces the context it uses.
        this.context = context;
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", userid);
        // is_user is "0" here and "1" in connectChatUser. time is a 14-digit yyyyMMddHHmmss stamp
        // of the current moment.
        param.put("is_user", "0");
        param.put("time", DateUtils.formatNow("yyyyMMddHHmmss"));

        HttpClient.post().params(param)
                .url(ApiUrls.CHECK_CHAT_USER)
                .sign(true, "check_chat_user")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    private void handleResponse(String response, int id) {
                        Logger.log(CircleUserRemover.class.getSimpleName(), response);
                        // Only code 0 opens the chat. Any other code and network errors do nothing
                        // visible.
                        if (JsonUtils.getJsonInt(response, "code") == 0) {
                            if (ChatManager.this.context != null) {
                                AppContext appContext = AppUtils.getAppContext(ChatManager.this.context);

                                // Both the logged-in user and the peer are cached before the
                                // conversation opens. refreshUserInfoCache skips an entry if its
                                // name or face is empty.
                                ChatManager.this.refreshUserInfoCache(appContext.getUserId() + "", appContext.getUserName(), appContext.getUserFace());
                                ChatManager.this.refreshUserInfoCache(userid + "", nickName, userFace);
                                // is_authv 0 opens a PRIVATE conversation, and anything else opens
                                // a SYSTEM one.
                                RongIM.getInstance().startConversation(ChatManager.this.context, is_authv == 0 ? Conversation.ConversationType.PRIVATE : Conversation.ConversationType.SYSTEM, userid + "", nickName);
                            }
                        }
                    }
                });
    }

    /**
     * 连接单个用户 检查登陆用户与聊天对象用户是否匹配
     */
    public void connectChatUser(final Context context, final String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        try {
            // The cached credentials are used only if token, appKey and userId are present, userId
            // equals the requested user, and isTest is exactly "false". Otherwise the server is
            // asked.
            if (!TextUtils.isEmpty(CacheManager.getInstance(context).get("token"))
                    && !TextUtils.isEmpty(CacheManager.getInstance(context).get("appKey"))
                    && !TextUtils.isEmpty(CacheManager.getInstance(context).get("userId"))
                    && CacheManager.getInstance(context).get("userId").equals(userId)
                    && !TextUtils.isEmpty(CacheManager.getInstance(context).get("isTest"))
                    && CacheManager.getInstance(context).get("isTest").equals("false")) {
                initRongIM(CacheManager.getInstance(context).get("appKey"));
                connectRongIM(CacheManager.getInstance(context).get("token"), context);
                return;
            }
        } catch (Exception e) {
            // A failure while reading the cache ends the call without falling back to the server.
            e.printStackTrace();
            return;
        }

        Logger.log(ChatManager.class.getName() + "1:", DateUtils.now().toString());
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", userId + "");
        param.put("is_user", "1");
        param.put("time", DateUtils.formatNow("yyyyMMddHHmmss"));

        HttpClient.post().params(param)
                .url(ApiUrls.CHECK_CHAT_USER)
                .sign(true, "check_chat_user")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    private void handleResponse(String response, int id) {
                        Logger.log(ChatManager.class.getName() + "2:", DateUtils.now().toString());
                        if (JsonUtils.getJsonInt(response, "code") == 0) {
                            String json = JsonUtils.getJsonString(response, "data");
                            String appKey = JsonUtils.getJsonString(json, "appKey");
                            String token = JsonUtils.getJsonString(json, "token");
                            String userid = JsonUtils.getJsonString(json, "userid");
                            // Credentials are cached only when appKey and token are both
                            // non-empty. The cached userId is the one the server returned, so the
                            // next fast-path check compares against it.
                            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(token)) {
                                CacheManager.getInstance(context).put("appKey", appKey);
                                CacheManager.getInstance(context).put("userId", userid);
                                CacheManager.getInstance(context).put("token", token);
                                CacheManager.getInstance(context).put("isTest", "false");
                                // RongIM.init must run before RongIM.connect, so this order must
                                // be kept.
                                initRongIM(appKey);
                                connectRongIM(token, context);
                            }
                        }
                    }
                });
    }

    /**
     * 初始化融云IM
     */
    public void initRongIM(String appKey) {
        RongIM.init(AppContext.getInstance(), appKey);

        // Only the first DefaultExtensionModule is swapped for CustomExtensionModule. If there is
        // no module list or no default module, nothing is registered.
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule(new CustomExtensionModule());
            }
        }
    }

    /**
     * Returns null when the running-process list is null, has no entry for this pid, or throws.
     */
    public static String findProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager.getRunningAppProcesses() != null) {
            try {
                for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 连接到会话服务器
     */
    private void connectRongIM(String token, final Context context) {
        // Errors and token failures are only logged. Nothing retries or notifies a listener from
        // here.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.log("LoginActivity", "--onSuccess" + s);

                if (NewSquareMessageFragment.callback != null) {
                    NewSquareMessageFragment.callback.onStatusChanged(MessageType.CONNECTED);
                }

                // The logged-in user is cached with getUserAuthUrl here, while startPrivateChat
                // uses getUserFace.
                AppContext appContext = AppUtils.getAppContext(context);
                ChatManager.this.refreshUserInfoCache(appContext.getUserId() + "",
                        appContext.getUserName(),
                        appContext.getUserAuthUrl());
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Logger.log("LoginActivitysss", "--onSuccess" + errorCode);
            }

            @Override
            public void onTokenIncorrect() {
                Logger.log("LoginActivitydddd", "--onSuccess");
            }
        });
    }

    /**
     * 刷新本地用户信息
     */
    public void refreshUserInfoCache(String userId, String userName, String authUrl) {
        // All three values must be non-empty, otherwise the cache is left untouched.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(authUrl)) {
            RongIM.getInstance().refreshUserInfoCache(new UserInfo(userId, userName, Uri.parse(authUrl)));
        }
    }

    public void reconnect(Context context) {
        // Without a cached token this does nothing.
        if (!TextUtils.isEmpty(CacheManager.getInstance(context).get("token"))) {
            connectRongIM(CacheManager.getInstance(context).get("token"), context);
        }
    }

    public void reconnectIfDisconnected(Context context) {
        if (RongIMClient.getInstance() != null) {
            RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIMClient.getInstance().getCurrentConnectionStatus();
            // Only status values 2 and 3 trigger a reconnect. Any other status leaves the
            // connection as it is.
            if (status.getValue() == 2 || status.getValue() == 3) {
                if (!TextUtils.isEmpty(CacheManager.getInstance(context).get("token"))) {
                    connectRongIM(CacheManager.getInstance(context).get("token"), context);
                }
            }
        }
    }

    public void logout() {
        if (RongIMClient.getInstance() != null) {
            RongIMClient.getInstance().logout();
        }
    }
}
