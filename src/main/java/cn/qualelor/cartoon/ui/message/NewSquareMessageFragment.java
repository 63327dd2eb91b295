/*
 * Shows the private-message session list in a RecyclerView backed by one shared sessions list.
 * SessionManager loads and updates that list and answers through the SessionListener methods. Each
 * of those methods re-sorts the list newest first and refreshes the adapter and the empty tip. The
 * static callback exists only between onCreateView and onDestroyView, and each of its methods
 * reloads the sessions, as onResume does. Tapping a row clears its unread count and opens a chat;
 * a long press asks for confirmation and then has SessionManager remove the conversation.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpSessionListBean;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.TimeUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.listener.SessionListener;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.presenter.SessionManager;
import cn.qualelor.cartoon.ui.base.RongMessageDispatcher;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * 私信会话列表: 每个会话显示对方头像、昵称、最后一条消息、时间和未读数; 点击进入聊天, 长按删除会话。
 * 页面存在时 callback 有值, 其它界面通过它通知列表刷新。
 */
public class NewSquareMessageFragment extends Fragment implements SessionListener, RongMessageDispatcher.MessageListener {

	/** 通知私信列表刷新, 参数为 MessageType / MessageRefreshType 中的类型 */
	public interface MessageCallback {
		/** 私信服务已连接、聊天记录已清空 */
		void onStatusChanged(int type);

		/** 用户登录 */
		void switchType(int type);

		/** 发出了一条私信 */
		void onMessageTypeSent(int type);

		/** 要刷新的内容 */
		void refresh(int type);

		/** 会话有更新 */
		void notifyUpdate(int type);
	}

	/**
	 * Static so other screens can reach it without a fragment reference; it is null whenever no
	 * view exists, so callers must check it before use.
	 */
	public static MessageCallback callback = null;

	/**
	 * Shared by the adapter, the manager calls and the cache write; showSessions sorts it in
	 * place, so row positions can shift after every redraw.
	 */
	private final List<ZpSessionListBean> sessions = new ArrayList<ZpSessionListBean>();
	private SessionManager sessionManager;
	private SessionAdapter adapter;
	private TextView emptyTip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_square_message, container, false);
		RecyclerView list = (RecyclerView) view.findViewById(R.id.session_list);
		emptyTip = (TextView) view.findViewById(R.id.session_empty_tip);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new SessionAdapter();
		list.setAdapter(adapter);
		// Created before callback is published, because every callback method calls loadSessions,
		// which uses sessionManager.
		sessionManager = new SessionManager(this, getActivity());
		// The type code is ignored in all five methods; any notification triggers a full reload.
		callback = new MessageCallback() {
			@Override
			public void onStatusChanged(int type) {
				loadSessions();
			}

			@Override
			public void switchType(int type) {
				loadSessions();
			}

			@Override
			public void onMessageTypeSent(int type) {
				loadSessions();
			}

			@Override
			public void refresh(int type) {
				loadSessions();
			}

			@Override
			public void notifyUpdate(int type) {
				loadSessions();
			}
		};
		RongMessageDispatcher.getInstance().registerListener();
		// Paired with removeListener in onDestroyView, so received messages stop reaching the
		// fragment once its view is gone.
		RongMessageDispatcher.getInstance().addListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSessions();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		callback = null;
		RongMessageDispatcher.getInstance().removeListener(this);
	}

	private void loadSessions() {
		// Skipped while detached, because the cache lookup needs an activity context.
		if (getActivity() != null) {
			sessionManager.loadConversations(sessions, CacheManager.getInstance(getActivity()));
		}
	}

	/** 一页会话的用户资料已取到: 同一用户的旧行被替换, 按更新时间从新到旧排列 */
	@Override
	public void onLoaded(List<ZpSessionListBean> list) {
		// If the manager hands back the same list object, it is already merged. Otherwise each
		// incoming bean replaces every row with the same user id, and the list is scanned
		// backwards so removals don't skip entries. For example, sessions [A, B] with incoming
		// [B'] become [A, B'] before sorting.
		if (list != sessions) {
			for (ZpSessionListBean bean : list) {
				for (int i = sessions.size() - 1; i >= 0; i--) {
					if (sessions.get(i).getUserid().equals(bean.getUserid())) {
						sessions.remove(i);
					}
				}
				sessions.add(bean);
			}
		}
		showSessions();
		if (getActivity() != null) {
			// After each load the merged and sorted list is cached as JSON under the key
			// zpSessionListBeanList.
			CacheManager.getInstance(getActivity()).put("zpSessionListBeanList", new JsonUtils().listToJson(sessions));
		}
	}

	@Override
	public void onFailure(String msg) {
		// A failed load still redraws, showing whatever the list holds, or the empty tip when it
		// is empty.
		showSessions();
	}

	@Override
	public void onRemoved(int position) {
		// A position at or past the end is ignored, but the list is still redrawn.
		if (position < sessions.size()) {
			sessions.remove(position);
		}
		showSessions();
	}

	@Override
	public void onUpdated(boolean changed) {
		showSessions();
	}

	@Override
	public void onMessageReceived(Message message, int left) {
		// The message's target id selects the session to update; this method does not redraw by
		// itself.
		sessionManager.updateSession(sessions, message, message.getTargetId());
	}

	private void showSessions() {
		Collections.sort(sessions, new Comparator<ZpSessionListBean>() {
			@Override
			public int compare(ZpSessionListBean a, ZpSessionListBean b) {
				// Passing b before a sorts by time in descending order, so the newest session
				// comes first; Long.compare avoids the overflow that subtracting the two times
				// could cause.
				return Long.compare(b.getUpdaTiem(), a.getUpdaTiem());
			}
		});
		// adapter is null before onCreateView, so results that arrive early only sort the list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			emptyTip.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Falls back from nickname to username to user id, treating null and empty strings alike.
	 */
	private static String nameOf(ZpSessionListBean bean) {
		if (!TextUtils.isEmpty(bean.getNickname())) {
			return bean.getNickname();
		}
		return !TextUtils.isEmpty(bean.getUsername()) ? bean.getUsername() : bean.getUserid();
	}

	private class SessionAdapter extends RecyclerView.Adapter<SessionHolder> {
		@Override
		public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SessionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zp_session, parent, false));
		}

		@Override
		public void onBindViewHolder(final SessionHolder holder, int position) {
			final ZpSessionListBean bean = sessions.get(position);
			// An empty head url leaves the image view as it was.
			if (!TextUtils.isEmpty(bean.getHead())) {
				holder.head.setImageURI(bean.getHead());
			}
			holder.name.setText(nameOf(bean));
			holder.content.setText(bean.getContent());
			holder.time.setText(TimeUtils.formatTime(bean.getUpdaTiem(), getActivity()));
			holder.unread.setText(String.valueOf(bean.getUnreadMessageCount()));
			holder.unread.setVisibility(bean.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A missing conversation type is treated as private; the chat mode passed on
					// is 0 for private and 1 for any other type.
					Conversation.ConversationType type = bean.getConType() != null ? bean.getConType() : Conversation.ConversationType.PRIVATE;
					sessionManager.clearUnreadStatus(bean.getUserid(), type);
					// The local count is zeroed at once, so the badge hides without waiting for a
					// reload.
					bean.setUnreadMessageCount(0);
					notifyItemChanged(holder.getAdapterPosition());
					new ChatManager().startPrivateChat(getActivity(), bean.getUserid(), nameOf(bean), bean.getHead(),
							type == Conversation.ConversationType.PRIVATE ? 0 : 1);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new ConfirmDialog(getActivity(), "删除会话", "确定删除与" + nameOf(bean) + "的会话吗？", new ConfirmDialog.Callback() {
						@Override
						public void onPositive() {
							// The index is looked up when the user confirms, not when the row was
							// bound, because sorting can move rows in between.
							sessionManager.removeConversationAndNotify(bean.getUserid(), sessions.indexOf(bean),
									bean.getConType() != null ? bean.getConType() : Conversation.ConversationType.PRIVATE);
						}

						@Override
						public void onNegative() {
						}
					}).show();
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return sessions.size();
		}
	}

	/**
	 * Finds the five row views once for each inflated row, so binding does not search for them
	 * again.
	 */
	private static class SessionHolder extends RecyclerView.ViewHolder {
		final SimpleDraweeView head;
		final TextView name;
		final TextView content;
		final TextView time;
		final TextView unread;

		SessionHolder(View itemView) {
			super(itemView);
			head = (SimpleDraweeView) itemView.findViewById(R.id.session_head);
			name = (TextView) itemView.findViewById(R.id.session_name);
			content = (TextView) itemView.findViewById(R.id.session_content);
			time = (TextView) itemView.findViewById(R.id.session_time);
			unread = (TextView) itemView.findViewById(R.id.session_unread);
		}
	}
}
