// Stand-in for RongCloud IMKit's RongIM (io.rong.imkit), the private-chat UI kit, which no registry
// serves. It starts the conversation screen (an implicit intent on rong://<package>/conversation/
// <type>?targetId=..&title=.., as the kit does; the app's screen hosts ConversationFragment), keeps
// the user names given to it, runs the send listener around each send, and hands the message calls
// to RongIMClient, which carries them through the local API server.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RongIM {

	public enum SentMessageErrorCode {
		UNKNOWN, REJECTED_BY_BLACKLIST
	}

	/** Runs around every message sent from the kit: onSend may change it (null: not sent), onSent gets the result (null: sent). */
	public interface OnSendMessageListener {
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode errorCode);
	}

	/** Taps on the conversation screen; true means handled. */
	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo userInfo);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo userInfo);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);

		boolean onMessageLongClick(Context context, View view, Message message);
	}

	private static final RongIM INSTANCE = new RongIM();
	private static final DefaultExtensionModule DEFAULT_MODULE = new DefaultExtensionModule();

	private final Map<String, UserInfo> users = new HashMap<String, UserInfo>();
	private OnSendMessageListener sendListener;
	private ConversationBehaviorListener behaviorListener;

	public static void init(Context context, String appKey) {
		RongExtensionManager.getInstance().registerExtensionModule(DEFAULT_MODULE);
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.getInstance().connect(token, callback);
	}

	public static RongIM getInstance() {
		return INSTANCE;
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
				.appendPath(type.name().toLowerCase(Locale.US)).appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title == null ? "" : title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		synchronized (users) {
			users.put(userInfo.getUserId(), userInfo);
		}
	}

	/** The user given to refreshUserInfoCache, or null (for the conversation screen). */
	public UserInfo getUserInfo(String userId) {
		synchronized (users) {
			return users.get(userId);
		}
	}

	public void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		behaviorListener = listener;
	}

	/** For the conversation screen. */
	public ConversationBehaviorListener getConversationBehaviorListener() {
		return behaviorListener;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendListener = listener;
	}

	public void sendMessage(Message message, String pushContent, String pushData,
			final IRongCallback.ISendMessageCallback callback) {
		final OnSendMessageListener listener = sendListener;
		final Message out = listener != null ? listener.onSend(message) : message;
		if (out == null) {
			return;
		}
		RongIMClient.getInstance().sendMessage(out, pushContent, pushData, new IRongCallback.ISendMessageCallback() {
			@Override
			public void onAttached(Message m) {
				if (callback != null) {
					callback.onAttached(m);
				}
			}

			@Override
			public void onSuccess(Message m) {
				if (callback != null) {
					callback.onSuccess(m);
				}
				if (listener != null) {
					listener.onSent(m, null);
				}
			}

			@Override
			public void onError(Message m, RongIMClient.ErrorCode errorCode) {
				if (callback != null) {
					callback.onError(m, errorCode);
				}
				if (listener != null) {
					listener.onSent(m, errorCode == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST
							? SentMessageErrorCode.REJECTED_BY_BLACKLIST : SentMessageErrorCode.UNKNOWN);
				}
			}
		});
	}

	public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
		RongIMClient.getInstance().getConversationList(callback);
	}

	public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
			RongIMClient.ResultCallback<List<Message>> callback) {
		RongIMClient.getInstance().getHistoryMessages(type, targetId, null, oldestMessageId, count, callback);
	}

	/** Deletes this user's copy of the conversation's messages (the stand-in keeps them on the server only). */
	public void clearMessages(Conversation.ConversationType type, String targetId,
			final RongIMClient.ResultCallback<Boolean> callback) {
		RongIMClient.getInstance().cleanRemoteHistoryMessages(type, targetId, 0, new RongIMClient.OperationCallback() {
			@Override
			public void onSuccess() {
				callback.onSuccess(Boolean.TRUE);
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				callback.onError(errorCode);
			}
		});
	}

	public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
			RongIMClient.ResultCallback<Boolean> callback) {
		RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId, callback);
	}

	public void removeConversation(Conversation.ConversationType type, String targetId,
			RongIMClient.ResultCallback<Boolean> callback) {
		RongIMClient.getInstance().removeConversation(type, targetId, callback);
	}

	public void getTotalUnreadCount(RongIMClient.ResultCallback<Integer> callback) {
		RongIMClient.getInstance().getTotalUnreadCount(callback);
	}
}
