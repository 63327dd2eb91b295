package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.bean.ZpConversationImlibBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.listener.ChatMessageListener;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * Wraps RongIMClient message calls for one chat screen and reports results to an optional
 * listener. hasMore starts false, so the first loadMessages call always goes to the server.
 */
public class ChatMessageHelper {

    private ChatMessageListener listener;
    //获取更多消息
    private boolean hasMore = false;
    //每页加载消息条数
    private int pageSize = 20;

    public ChatMessageHelper(){
    }
    /**
     * The listener may be null; most callbacks check it before use.
     */
    public ChatMessageHelper(ChatMessageListener listener){
        this.listener = listener;
    }

    /**
     * 清除未读消息提醒
     */
    public void clearUnreadStatus(String userId, Conversation.ConversationType type) {
        if (RongIMClient.getInstance() != null) {
            // The Boolean result and any error are ignored, so the caller never learns whether the
            // unread flag was cleared.
            RongIMClient.getInstance().clearMessagesUnreadStatus(type,
                    userId,
                    new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            Boolean aBoolean = (Boolean) o;
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {

                        }
                    });
        }
    }

    /**
     * 发送文本消息
     */
    public void sendTextMessage(String friendId, String content, String loginUserId, int type, Context context) {
        // Whitespace-only content sends nothing and calls no callback. The original untrimmed
        // content is what gets sent.
        if (!TextUtils.isEmpty(content.trim())) {
            //建立ZpConversationImlibBead对象 方便传递数据
            final ZpConversationImlibBead bead = new ZpConversationImlibBead();
            // The bead is filled before sending so both send callbacks only need to add the
            // message id and sent time.
            bead.setContent(content);
            bead.setSenderUserId(loginUserId);
            bead.setUserid(friendId);

            //发送消息
            if (RongIMClient.getInstance() != null) {
                // Type 0 maps to PRIVATE and any other value to SYSTEM, the same rule the history
                // loaders use.
                Message txtMessage = Message.obtain(friendId,
                        type == 0 ? Conversation.ConversationType.PRIVATE : Conversation.ConversationType.SYSTEM,
                        TextMessage.obtain(content));
                RongIMClient.getInstance().sendMessage(txtMessage, "", "", new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {
                    }
                    @Override
                    public void onSuccess(Message message) {
                        // Success and error both report the bead with true, so the outgoing
                        // message reaches the list whether or not it was delivered.
                        bead.setMessageId(message.getMessageId());
                        bead.setTime(message.getSentTime());
                        if (listener != null) {
                            //回调更新消息列表中的消息内容
                            listener.onMessage(bead, true);
                        }
                    }
                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        // Only these two error codes are logged. The toast and reconnect below run
                        // for every error whenever a context was passed.
                        if (errorCode.getValue() == 30001 || errorCode.getValue() == 31010) {
                            Logger.log(ChatMessageHelper.class.getSimpleName(), "发送失败。重新发送");
                        }
                        if (context != null) {
                            // A fresh ChatManager with no listeners does the reconnect, so no
                            // blacklist or chat listener hears about it.
                            new ChatManager().reconnect(context);

                            AppUtils.showToast(context, "发送失败。重新发送");
                        }

                        bead.setMessageId(message.getMessageId());
                        bead.setTime(message.getSentTime());
                        if (listener != null) {
                            //回调更新消息列表中的消息内容
                            listener.onMessage(bead, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * 接收到新的消息
     */
    public void onMessageReceived(Message message, String friendId, String userId) {
        // Messages from anyone other than friendId are dropped without a callback.
        if (message.getSenderUserId().equals(friendId)) {
            MessageContent content = message.getContent();
            ZpConversationImlibBead bead = new ZpConversationImlibBead();
            // Only text and image content set the bead text. Other content types leave it unset.
            if (content instanceof TextMessage) {
                bead.setContent(((TextMessage) content).getContent());
            } else if (content instanceof ImageMessage) {
                bead.setContent("[图片]");
            }
            // Incoming messages use the received time, while loaded history uses the sent time.
            bead.setTime(message.getReceivedTime());
            bead.setUserid(friendId);
            bead.setSenderUserId(friendId);
            bead.setMessageId(message.getMessageId());
            //回调处理
            if (listener != null) {
                listener.onMessage(bead, false);
            }
        }
    }


    /**
     * 加载消息 还有更多消息时加载本地历史消息 否则调取服务器接口加载
     */
    public void loadMessages(String friendId, int type, int size, long time, List<ZpConversationImlibBead> list, boolean isRefresh) {
        // hasMore is only changed inside loadLocalHistory. loadMessages therefore keeps calling
        // the server until loadLocalHistory has been called directly and returned a full page.
        if (hasMore) {
            loadLocalHistory(friendId, type, size, list, isRefresh);
        } else {
            loadRemoteHistory(friendId, type, time, list, isRefresh);
        }
    }

    /**
     * 加载本地历史消息
     */
    public void loadLocalHistory(String friendId, int type, int size, final List<ZpConversationImlibBead> list, final boolean isRefresh) {
        // A null list or a missing client returns without telling the listener anything.
        if (list == null || RongIMClient.getInstance() == null) {
            return;
        }
        //获取历史消息
        RongIMClient.getInstance().getHistoryMessages(type == 0 ? Conversation.ConversationType.PRIVATE : Conversation.ConversationType.SYSTEM,
                friendId,
                "RC:TxtMsg",
                size, pageSize,
                new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        List<Message> messageList = (List<Message>) o;
                        int resultSize = messageList != null ? messageList.size() : 0;
                        // A full page means more may remain. For example, 20 results set hasMore
                        // to true, and 7 results set it to false.
                        hasMore = resultSize == pageSize;
                        // An empty page sends no load result to the listener.
                        if (resultSize > 0) {
                            appendMessages(messageList, list, isRefresh);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        //回调消息加载失败
                        if (listener != null) {
                            listener.onLoadResult(1);
                        }
                    }
                });
    }

    /**
     * 加载服务器上的消息
     */
    public void loadRemoteHistory(String friendId, int type, long time, final List<ZpConversationImlibBead> list, final boolean isRefresh) {
        if (list == null || RongIMClient.getInstance() == null) {
            return;
        }

        RongIMClient.getInstance().getRemoteHistoryMessages(type == 0 ? Conversation.ConversationType.PRIVATE : Conversation.ConversationType.SYSTEM,
                friendId,
                time, 20,
                new RongIMClient.ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        List<Message> messageList = (List<Message>) o;
                        // A null result reaches appendMessages and is reported as a failure there.
                        appendMessages(messageList, list, isRefresh);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        //回调消息加载失败
                        if (listener != null) {
                            listener.onLoadResult(1);
                        }
                    }
                });
    }


    /**
     * 将本地消息或服务器上的消息放入到消息列表中
     */
    private void appendMessages(List<Message> messageList, List<ZpConversationImlibBead> list, boolean isRefresh) {
        // Messages are converted into beads and prepended. Then the listener gets 0 for a refresh,
        // 2 for a later page, and 1 when either list is null.
        if (messageList != null && list != null) {
            for (int i = 0; i < messageList.size(); i++) {
                ZpConversationImlibBead bead = new ZpConversationImlibBead();
                MessageContent content = messageList.get(i).getContent();
                if (content instanceof TextMessage) {
                    bead.setContent(((TextMessage) content).getContent());
                } else if (content instanceof ImageMessage) {
                    bead.setContent("[图片]");
                }
                bead.setMessageId(messageList.get(i).getMessageId());
                bead.setUserid(messageList.get(i).getTargetId());
                bead.setSenderUserId(messageList.get(i).getSenderUserId());
                bead.setTime(messageList.get(i).getSentTime());
                // dateTime is the later of the sent and received times. For example, sent 1000 and
                // received 1500 give 1500.
                bead.setDateTime(messageList.get(i).getSentTime()>messageList.get(i).getReceivedTime()?messageList.get(i).getSentTime():messageList.get(i).getReceivedTime());

                // Each bead is inserted at the head, so the batch ends up reversed in front of
                // existing items. A batch [A,B,C] added to [X] gives [C,B,A,X].
                list.add(0, bead);
            }
            if (listener != null) {
                if (isRefresh) {
                    //初次加载
                    listener.onLoadResult(0);
                } else {
                    //加载成功
                    listener.onLoadResult(2);
                }
            }
        } else {
            //加载失败
            listener.onLoadResult(1);
        }
    }
}
