/*
 * Shows blocked chat users from a shared list. In each row the avatar opens that user's home page
 * and a label offers unblocking. Each tap on the label creates a new ChatManager with a
 * BlacklistListener. When that listener reports success, the adapter looks up the user's current
 * index and passes it to the SessionListener's onRemoved. The adapter itself never changes the
 * list.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpSessionListBean;
import cn.qualelor.cartoon.listener.BlacklistListener;
import cn.qualelor.cartoon.listener.SessionListener;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.util2.PersonalHomeClickListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 私信屏蔽列表: 头像、昵称和"解除屏蔽"; 解除成功后通过 onRemoved 通知移除该行。
 */
public class BlockedListAdapter extends RecyclerView.Adapter<BlockedListAdapter.Holder> {

	private final List<ZpSessionListBean> users;
	private final Context context;
	private SessionListener listener;

	public BlockedListAdapter(List<ZpSessionListBean> users, Context context) {
		this.users = users;
		this.context = context;
	}

	public void setOnItemActionListener(SessionListener listener) {
		this.listener = listener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(R.layout.item_zp_blocked, parent, false));
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		final ZpSessionListBean user = users.get(position);
		if (!TextUtils.isEmpty(user.getHead())) {
			holder.head.setImageURI(user.getHead());
		}
		// Falls back to the username when the nickname is null or empty.
		holder.name.setText(!TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : user.getUsername());
		holder.head.setOnClickListener(new PersonalHomeClickListener(context, user.getUserid()));
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChatManager(new BlacklistListener() {
					@Override
					public void onBlacklistStatus(boolean received) {
						// The index is looked up again when the callback arrives rather than taken
						// from the bind position, since the list may have changed while the
						// request was in progress.
						int position = users.indexOf(user);
						// Nothing happens when the status is false, the user is no longer in the
						// list (-1), or no listener is set.
						if (received && position >= 0 && listener != null) {
							listener.onRemoved(position);
						}
					}
				}).confirmRemoveFromBlacklist(user.getUserid(), context);
			}
		});
	}

	@Override
	public int getItemCount() {
		// The list must be non-null; its size is read directly.
		return users.size();
	}

	/**
	 * Finds the three views once for each row inflated from item_zp_blocked.
	 */
	static class Holder extends RecyclerView.ViewHolder {
		final SimpleDraweeView head;
		final TextView name;
		final TextView remove;

		Holder(View itemView) {
			super(itemView);
			head = (SimpleDraweeView) itemView.findViewById(R.id.blocked_head);
			name = (TextView) itemView.findViewById(R.id.blocked_name);
			remove = (TextView) itemView.findViewById(R.id.blocked_remove);
		}
	}
}
