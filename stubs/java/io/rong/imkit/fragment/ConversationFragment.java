// Stand-in for RongCloud IMKit's ConversationFragment (io.rong.imkit.fragment), the kit's chat
// screen, which no registry serves. Hosted by an activity opened with the kit's conversation URI
// (rong://<package>/conversation/<type>?targetId=..), it lists the conversation's messages (oldest
// first, read from the local API server through RongIMClient), adds new ones as they are sent or
// arrive, marks them read, and has an input (android.R.id.edit) with a send button
// (android.R.id.button1) that calls onSendToggleClick. A tap on the other user's message goes to the
// ConversationBehaviorListener as a portrait click.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment implements RongIMClient.MessageObserver {

	private static final int PAGE = 50;

	private final List<Message> messages = new ArrayList<Message>();
	private final MessageAdapter adapter = new MessageAdapter();
	private EditText input;
	private Conversation.ConversationType type;
	private String targetId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		list.setStackFromBottom(true);
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> onMessageTap(view, messages.get(position)));
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// The bar holds only a text field and a send button, so only text can be sent. IMKit's own
		// input bar also offers emoji, voice and the plugins of the registered extension modules.
		LinearLayout bar = new LinearLayout(context);
		input = new EditText(context);
		input.setId(android.R.id.edit);
		input.setHint("请输入消息");
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(context);
		send.setId(android.R.id.button1);
		send.setText("发送");
		send.setOnClickListener(v -> {
			onSendToggleClick(v, input.getText().toString());
			input.setText("");
		});
		bar.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Uri uri = getActivity().getIntent().getData();
		if (uri != null) {
			targetId = uri.getQueryParameter("targetId");
			type = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (targetId == null) {
			return;
		}
		RongIMClient.getInstance().addMessageObserver(this);
		// Loads the newest PAGE messages once per resume, and nothing here loads older ones.
		// IMKit's chat screen pulls in earlier history as the list is scrolled up.
		RongIMClient.getInstance().getHistoryMessages(type, targetId, null, -1, PAGE, new RongIMClient.ResultCallback<List<Message>>() {
			@Override
			public void onSuccess(List<Message> newestFirst) {
				messages.clear();
				messages.addAll(newestFirst);
				Collections.reverse(messages);
				adapter.notifyDataSetChanged();
				markRead();
			}

			@Override
			public void onError(RongIMClient.ErrorCode e) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		RongIMClient.getInstance().removeMessageObserver(this);
	}

	/** The send button: sends the text to the conversation (when it is not blank). */
	public void onSendToggleClick(View v, String text) {
		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
			RongIM.getInstance().sendMessage(Message.obtain(targetId, type, TextMessage.obtain(text)), null, null, null);
		}
	}

	@Override
	public void onMessage(Message message) {
		if (message.getConversationType() == type && message.getTargetId().equals(targetId)) {
			for (Message m : messages) {
				if (m.getMessageId() == message.getMessageId()) {
					return;
				}
			}
			messages.add(message);
			adapter.notifyDataSetChanged();
			if (!isMine(message)) {
				markRead();
			}
		}
	}

	@Override
	public void onCleared(Conversation.ConversationType type, String targetId) {
		if (type == this.type && targetId.equals(this.targetId)) {
			messages.clear();
			adapter.notifyDataSetChanged();
		}
	}

	private void markRead() {
		RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId, new RongIMClient.ResultCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean done) {
			}

			@Override
			public void onError(RongIMClient.ErrorCode e) {
			}
		});
	}

	private void onMessageTap(View view, Message message) {
		RongIM.ConversationBehaviorListener listener = RongIM.getInstance().getConversationBehaviorListener();
		// There are no avatar views, so a row tap serves for both kinds of tap, unlike IMKit,
		// which reports portrait taps from the avatar itself. onMessageClick comes first, and
		// onUserPortraitClick follows only if it returns false and the message is the other
		// user's.
		if (listener != null && !listener.onMessageClick(getActivity(), view, message) && !isMine(message)) {
			UserInfo user = RongIM.getInstance().getUserInfo(message.getSenderUserId());
			listener.onUserPortraitClick(getActivity(), type, user != null ? user : new UserInfo(message.getSenderUserId(), null, null));
		}
	}

	private static boolean isMine(Message message) {
		return message.getSenderUserId() != null && message.getSenderUserId().equals(RongIMClient.getInstance().getCurrentUserId());
	}

	private final class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return messages.get(position).getMessageId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			Message m = messages.get(position);
			String text = m.getContent() instanceof TextMessage ? ((TextMessage) m.getContent()).getContent() : "";
			String name;
			if (isMine(m)) {
				name = "我";
			} else {
				UserInfo user = RongIM.getInstance().getUserInfo(m.getSenderUserId());
				name = user != null && user.getName() != null ? user.getName() : m.getSenderUserId();
			}
			row.setText(name + "：" + text);
			row.setGravity(isMine(m) ? Gravity.END : Gravity.START);
			row.setPadding(24, 12, 24, 12);
			return row;
		}
	}
}
