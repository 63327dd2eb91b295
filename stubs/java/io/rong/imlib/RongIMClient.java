// Stand-in for RongCloud IMLib's RongIMClient (io.rong.imlib), the private-chat SDK, which no
// registry serves. It carries the messages through the local API server (controller Im, see
// cn.qualelor.cartoon.server.ImApi): connect with the token the server issued (User/check_chat_user),
// send, history, conversations, unread state and the blacklist are server calls made on a worker
// thread; new messages are fetched every second while connected. Every callback runs on the main
// thread, as with the real SDK. The host is the app's one host setting (cartoon.api.host).
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RongIMClient {

	/**
	 * Only four codes exist here, while the real SDK's ErrorCode has many more. As a result, any
	 * server code other than 405 or 30001 arrives as UNKNOWN (see errorCode).
	 */
	public enum ErrorCode {
		UNKNOWN(-1), REJECTED_BY_BLACKLIST(405), RC_NET_CHANNEL_INVALID(30001), RC_NET_UNAVAILABLE(30002);

		private final int value;

		ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum BlacklistStatus {
		IN_BLACK_LIST(0), NOT_IN_BLACK_LIST(1);

		private final int value;

		BlacklistStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Here there are only three states and no onChanged callback, and status changes are never
	 * reported to anyone. The real listener is told of each change and also has states such as
	 * network unavailable and kicked offline by another client.
	 */
	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			CONNECTED(0), CONNECTING(1), DISCONNECTED(2);

			private final int value;

			ConnectionStatus(int value) {
				this.value = value;
			}

			public int getValue() {
				return value;
			}
		}
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode e);
	}

	public static abstract class OperationCallback {
		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	/** Answers the blacklisted user ids (String[]), or null when there are none. */
	@SuppressWarnings("rawtypes")
	public static abstract class GetBlacklistCallback extends ResultCallback {
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	/** For the conversation screen of the kit: every new message of this user, sent or received, and cleared histories. */
	public interface MessageObserver {
		void onMessage(Message message);

		void onCleared(Conversation.ConversationType type, String targetId);
	}

	private static final RongIMClient INSTANCE = new RongIMClient();
	private static final long PULL_INTERVAL_MS = 1000;
	private static OnReceiveMessageListener receiveListener;

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RongIMClient");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<MessageObserver> observers = new CopyOnWriteArrayList<MessageObserver>();
	private volatile String token;
	private volatile String userId;
	private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	private volatile int lastMessageId;
	private Thread puller;

	/** A server reply with a non-zero code. */
	private static final class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private interface Call {
		Object run() throws Exception;
	}

	private RongIMClient() {
	}

	public static RongIMClient getInstance() {
		return INSTANCE;
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public void addMessageObserver(MessageObserver observer) {
		observers.add(observer);
	}

	public void removeMessageObserver(MessageObserver observer) {
		observers.remove(observer);
	}

	/** The connected user's id, or null. */
	public String getCurrentUserId() {
		return status == ConnectionStatusListener.ConnectionStatus.CONNECTED ? userId : null;
	}

	// ---- connection ----

	/** Used by RongIM.connect. */
	public void connect(final String token, final ConnectCallback callback) {
		status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
		worker.execute(() -> {
			try {
				JSONObject data = (JSONObject) post("connect", token);
				this.token = token;
				userId = data.getString("userid");
				lastMessageId = data.getInt("last_id");
				status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
				startPulling();
				main.post(() -> callback.onSuccess(userId));
			} catch (Refused r) {
				status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
				main.post(callback::onTokenIncorrect);
			} catch (Exception e) {
				status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
				main.post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
			}
		});
	}

	public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return status;
	}

	public void logout() {
		status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
		token = null;
		userId = null;
		synchronized (this) {
			if (puller != null) {
				puller.interrupt();
				puller = null;
			}
		}
	}

	/**
	 * New messages are polled here, one HTTPS request per PULL_INTERVAL_MS, so they can arrive up
	 * to a second late. The real SDK receives them pushed over its own long-lived connection.
	 */
	private synchronized void startPulling() {
		if (puller != null) {
			puller.interrupt();
		}
		puller = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted() && status == ConnectionStatusListener.ConnectionStatus.CONNECTED) {
				try {
					Thread.sleep(PULL_INTERVAL_MS);
					JSONArray list = (JSONArray) post("pull", token, "after", String.valueOf(lastMessageId));
					final List<Message> messages = messages(list);
					if (!messages.isEmpty()) {
						lastMessageId = messages.get(messages.size() - 1).getMessageId();
						main.post(() -> deliver(messages));
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					// The server is unreachable for now; the next round tries again.
				}
			}
		}, "RongIMClient-pull");
		puller.setDaemon(true);
		puller.start();
	}

	private void deliver(List<Message> messages) {
		for (int i = 0; i < messages.size(); i++) {
			if (receiveListener != null) {
				receiveListener.onReceived(messages.get(i), messages.size() - 1 - i);
			}
			for (MessageObserver o : observers) {
				o.onMessage(messages.get(i));
			}
		}
	}

	// ---- messages ----

	public void sendMessage(final Message message, String pushContent, String pushData,
			final IRongCallback.ISendMessageCallback callback) {
		main.post(() -> {
			if (callback != null) {
				callback.onAttached(message);
			}
		});
		worker.execute(() -> {
			try {
				String text = message.getContent() instanceof TextMessage ? ((TextMessage) message.getContent()).getContent() : "";
				JSONObject sent = (JSONObject) post("send", connectedToken(), "target_id", message.getTargetId(),
						"type", String.valueOf(message.getConversationType().getValue()), "content", text);
				message.setSent(sent.getInt("id"), sent.getString("from"), sent.getLong("sent_time"));
				main.post(() -> {
					if (callback != null) {
						callback.onSuccess(message);
					}
					for (MessageObserver o : observers) {
						o.onMessage(message);
					}
				});
			} catch (Exception e) {
				final ErrorCode code = errorCode(e);
				main.post(() -> {
					if (callback != null) {
						callback.onError(message, code);
					}
				});
			}
		});
	}

	/** Messages older than oldestMessageId (-1: the newest), newest first; objectName filters by kind (only text exists). */
	public void getHistoryMessages(Conversation.ConversationType type, String targetId, String objectName,
			int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
		// The real getHistoryMessages reads the device's local message store. Here each call goes
		// to the server, so it fails with RC_NET_CHANNEL_INVALID when not connected
		// (connectedToken throws code 30001).
		run(callback, () -> messages((JSONArray) post("history", connectedToken(), "target_id", targetId,
				"type", String.valueOf(type.getValue()), "before_id", String.valueOf(oldestMessageId),
				"count", String.valueOf(count))));
	}

	/** Messages sent before dateTime (0: the newest), newest first, as the server keeps them. */
	public void getRemoteHistoryMessages(Conversation.ConversationType type, String targetId, long dateTime, int count,
			ResultCallback<List<Message>> callback) {
		run(callback, () -> messages((JSONArray) post("history", connectedToken(), "target_id", targetId,
				"type", String.valueOf(type.getValue()), "before_time", String.valueOf(dateTime),
				"count", String.valueOf(count))));
	}

	/** Deletes this user's copy of the conversation's messages sent up to recordTime (0: all). */
	public void cleanRemoteHistoryMessages(final Conversation.ConversationType type, final String targetId, long recordTime,
			OperationCallback callback) {
		run(callback, () -> {
			post("clear", connectedToken(), "target_id", targetId, "type", String.valueOf(type.getValue()),
					"before_time", String.valueOf(recordTime));
			main.post(() -> {
				for (MessageObserver o : observers) {
					o.onCleared(type, targetId);
				}
			});
			return null;
		});
	}

	public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
		run(callback, () -> {
			post("read", connectedToken(), "target_id", targetId, "type", String.valueOf(type.getValue()));
			return Boolean.TRUE;
		});
	}

	/** Used by RongIM. */
	public void getConversationList(ResultCallback<List<Conversation>> callback) {
		run(callback, () -> {
			JSONArray list = (JSONArray) post("conversations", connectedToken());
			List<Conversation> out = new ArrayList<Conversation>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				out.add(new Conversation(Conversation.ConversationType.of(c.getInt("type")), c.getString("target_id"),
						content(c.getString("content")), c.getLong("sent_time"), c.getLong("received_time"),
						c.getInt("unread")));
			}
			return out;
		});
	}

	/** Used by RongIM. */
	public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
		run(callback, () -> {
			post("remove_conversation", connectedToken(), "target_id", targetId, "type", String.valueOf(type.getValue()));
			return Boolean.TRUE;
		});
	}

	/** Used by RongIM. */
	public void getTotalUnreadCount(ResultCallback<Integer> callback) {
		run(callback, () -> ((JSONObject) post("unread", connectedToken())).getInt("count"));
	}

	// ---- blacklist ----

	public void addToBlacklist(String userId, OperationCallback callback) {
		run(callback, () -> post("blacklist_add", connectedToken(), "target_id", userId));
	}

	public void removeFromBlacklist(String userId, OperationCallback callback) {
		run(callback, () -> post("blacklist_remove", connectedToken(), "target_id", userId));
	}

	public void getBlacklistStatus(String userId, ResultCallback<BlacklistStatus> callback) {
		run(callback, () -> ((JSONObject) post("blacklist_status", connectedToken(), "target_id", userId)).getInt("blocked") == 1
				? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
	}

	@SuppressWarnings("unchecked")
	public void getBlacklist(GetBlacklistCallback callback) {
		run(callback, () -> {
			JSONArray ids = (JSONArray) post("blacklist", connectedToken());
			if (ids.length() == 0) {
				return null;
			}
			String[] out = new String[ids.length()];
			for (int i = 0; i < out.length; i++) {
				out[i] = ids.getString(i);
			}
			return out;
		});
	}

	// ---- plumbing ----

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void run(final ResultCallback callback, final Call call) {
		worker.execute(() -> {
			try {
				final Object result = call.run();
				main.post(() -> callback.onSuccess(result));
			} catch (Exception e) {
				final ErrorCode code = errorCode(e);
				main.post(() -> callback.onError(code));
			}
		});
	}

	private void run(final OperationCallback callback, final Call call) {
		worker.execute(() -> {
			try {
				call.run();
				main.post(callback::onSuccess);
			} catch (Exception e) {
				final ErrorCode code = errorCode(e);
				main.post(() -> callback.onError(code));
			}
		});
	}

	private static ErrorCode errorCode(Exception e) {
		if (e instanceof Refused) {
			int code = ((Refused) e).code;
			return code == ErrorCode.REJECTED_BY_BLACKLIST.value ? ErrorCode.REJECTED_BY_BLACKLIST
					: code == ErrorCode.RC_NET_CHANNEL_INVALID.value ? ErrorCode.RC_NET_CHANNEL_INVALID : ErrorCode.UNKNOWN;
		}
		return ErrorCode.RC_NET_UNAVAILABLE;
	}

	private String connectedToken() throws Refused {
		String t = token;
		if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED || t == null) {
			throw new Refused(ErrorCode.RC_NET_CHANNEL_INVALID.value, "not connected");
		}
		return t;
	}

	private static MessageContent content(String text) {
		return TextMessage.obtain(text);
	}

	private static List<Message> messages(JSONArray list) throws JSONException {
		List<Message> out = new ArrayList<Message>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			out.add(Message.obtain(m.getString("target_id"), Conversation.ConversationType.of(m.getInt("type")),
					content(m.getString("content")), m.getInt("id"), m.getString("from"), m.getLong("sent_time"),
					m.getLong("received_time")));
		}
		return out;
	}

	/** POSTs token and the name/value pairs to Im/action; answers the reply's data. */
	private static Object post(String action, String token, String... nameValues) throws IOException, Refused, JSONException {
		StringBuilder body = new StringBuilder("token=").append(URLEncoder.encode(token == null ? "" : token, "UTF-8"));
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			body.append('&').append(nameValues[i]).append('=')
					.append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
		}
		String host = System.getProperty("cartoon.api.host", "127.0.0.1:8443");
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + "/app/?c=Im&a=" + action).openConnection();
		try {
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() != 200) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
			if (reply.getInt("code") != 0) {
				throw new Refused(reply.getInt("code"), reply.optString("msg"));
			}
			return reply.get("data");
		} finally {
			c.disconnect();
		}
	}
}
