/*
 * Handles the send button by first passing the typed text through AppUtils.sendChatMessage. Only
 * the onSendSuccess path sends the text back from the check as a message. Each callback prepares a
 * Looper on its own thread and runs it, so that a Handler or toast can be used there. The
 * conversation type and target come from the activity's intent URI.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.common.AppUtils;

import io.rong.common.RLog;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.io.IOException;
import java.util.Locale;

/**
 * 会话界面，发送文本前先经过sendChatMessage
 */
public class MyConversationFragment extends ConversationFragment {
    /**
     * APP全局类
     */
    private AppContext appContext;

    @Override
    public void onSendToggleClick(View v, String text) {
        appContext = AppUtils.getAppContext(getActivity());
        // Empty or whitespace-only text is never sent; it is only logged.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            AppUtils.sendChatMessage(getActivity(), appContext.getUserId(), appContext.getUserName(), text, new AppUtils.ChatSendCallback() {

                @Override
                public void onSendSuccess(String content) {
                    Looper.prepare();
                    // Sends content, the text handed to this callback, rather than the typed text.
                    sendTextMessage(content);
                    // The static callback is optional; when it is set, it is told a chat message
                    // went out.
                    if (NewSquareMessageFragment.callback != null) {
                        NewSquareMessageFragment.callback.onMessageTypeSent(MessageType.CHAT);
                    }

                    // The send reports on the main thread, so this thread's loop is quit at once;
                    // after a toast it is quit 3.5 s on, once the 2 s toast has come and gone.
                    Looper.myLooper().quit();
                    Looper.loop();
                }

                @Override
                public void onNetworkError(IOException e) {
                    // Looper.prepare throws if this thread already has a Looper, so these
                    // callbacks must arrive on a thread without one. loop then blocks until the
                    // posted quit runs 3500 ms later.
                    Looper.prepare();
                    AppUtils.showToast(getActivity(), "网络出错啦，请重试", 0);
                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                    Looper.loop();
                }

                @Override
                public void onRejected(String text) {
                    Looper.prepare();
                    AppUtils.showToast(getActivity(), "聊天内容涉嫌违规，发送失败", 0);
                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                    Looper.loop();
                }

                @Override
                public void onBlocked(String text) {
                    Looper.prepare();
                    AppUtils.showToast(getActivity(), "聊天内容涉嫌违规，发送失败", 0);
                    new Handler().postDelayed(Looper.myLooper()::quit, 3500);
                    Looper.loop();
                }
            });
        } else {
            RLog.e("ConversationFragment", "text content must not be null");
        }
    }

    /**
     * 通过融云发送文本消息
     *
     * @param text 消息内容
     */
    private void sendTextMessage(final String text) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            TextMessage textMessage = TextMessage.obtain(text);
            // Attaches any pending @-mentions held by the mention manager.
            MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
            if (mentionedInfo != null) {
                textMessage.setMentionedInfo(mentionedInfo);
            }

            // Upper-cases the URI's last path segment with Locale.US, so for example "private"
            // maps to PRIVATE whatever the device locale. valueOf throws if no type matches.
            Conversation.ConversationType conversationType = Conversation.ConversationType.valueOf(getActivity().getIntent().getData().getLastPathSegment().toUpperCase(Locale.US));

            Message message = Message.obtain(getActivity().getIntent().getData().getQueryParameter("targetId"), conversationType, textMessage);

            // No push text, push data or callback is passed, so the send outcome is not reported
            // here.
            RongIM.getInstance().sendMessage(message, (String) null, (String) null, (IRongCallback.ISendMessageCallback) null);
        }
    }

}
