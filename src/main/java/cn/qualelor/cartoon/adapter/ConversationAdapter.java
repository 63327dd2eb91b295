/*
 * Renders a chat message list in which each row holds both a left and a right bubble layout, and
 * binding shows one side and hides the other. A message whose sender id equals the logged-in
 * user's id goes on the right with the right avatar URL; any other message goes on the left with
 * the left avatar URL. Content is rendered from HTML. Long-pressing a bubble opens a
 * PopupMenuHelper menu with its text. A time header appears only when a message comes more than
 * five minutes after the one before it.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpConversationImlibBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.PopupMenuHelper;
import cn.qualelor.cartoon.common.TimeUtils;
import cn.qualelor.cartoon.util2.PersonalHomeClickListener;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 会话聊天列表
 *
 */
public class ConversationAdapter extends RecyclerView.Adapter {
	private List<ZpConversationImlibBead> conversations;
	private Context context;

    private AppContext appContext;
	 
	/**
	 * 5 × 60 × 1000 = 300000 ms; a gap of this much or less to the previous message hides the time
	 * header.
	 */
	private long timeGapMillis = 5 * 60 * 1000; //5分钟
	private long lastShownTime = 0;
	private String rightAvatarUrl;
	private String leftAvatarUrl;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((ConversationViewHolder) holder, position);
	}

	public ConversationAdapter(List<ZpConversationImlibBead> conversations, Context context) {
		this.conversations = conversations;
		this.context = context;
		appContext= AppUtils.getAppContext(context);
	}

	/**
	 * The first argument is the left avatar, used for messages not sent by the current user; the
	 * second is the right avatar. Both are read again on every bind, so a change shows once rows
	 * are rebound.
	 */
	public void setAvatarUrls(String leftAvatar, String rightAvatar){
		this.rightAvatarUrl = rightAvatar;
		this.leftAvatarUrl = leftAvatar;
	}
	
	public ConversationViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zp_conversation_imlib, parent, false);
		return new ConversationViewHolder(itemView);
	}
	
	/**
	 * Prefixing "" turns the user id into a String so equals can compare it with the sender id. A
	 * null content is shown as an empty bubble instead of being passed to Html.fromHtml.
	 */
	public void bindItemViewHolder(ConversationViewHolder holder, final int position) {
		//如果是我的
		if ((""+appContext.getUserId()).equals(conversations.get(position).getSenderUserId())) {
			// 右边绑定我的
			holder.leftHead.setVisibility(View.INVISIBLE);// 左边view隐藏
			holder.rightHead.setVisibility(View.VISIBLE); // 右边显示
			holder.leftContent.setVisibility(View.GONE); // 左边内容隐藏
			holder.rightContent.setVisibility(View.VISIBLE);
			// A null avatar URL is parsed as an empty string instead of null.
			holder.rightHead.setImageURI(Uri.parse(rightAvatarUrl!=null?rightAvatarUrl:""));
			holder.rightContent.setText(Html.fromHtml(conversations.get(position).getContent()!=null?conversations.get(position).getContent():""));
			holder.rightContent.setBackgroundResource(R.mipmap.rc_ic_bubble_right);
			// The right avatar links to the sender id's personal home, while the left avatar below
			// uses getUserid.
			holder.rightHead.setOnClickListener(new PersonalHomeClickListener(context, conversations.get(position).getSenderUserId()));
		}

		else {
			// 左边绑定
			holder.leftHead.setVisibility(View.VISIBLE);
			holder.rightHead.setVisibility(View.INVISIBLE);
			holder.leftContent.setVisibility(View.VISIBLE);
			holder.rightContent.setVisibility(View.GONE);
			holder.leftHead.setImageURI(Uri.parse(leftAvatarUrl!=null?leftAvatarUrl:""));
			holder.leftContent.setText(Html.fromHtml(conversations.get(position).getContent()!=null?conversations.get(position).getContent():""));
			holder.leftContent.setBackgroundResource(R.mipmap.rc_ic_bubble_left);
			holder.leftHead.setOnClickListener(new PersonalHomeClickListener(context, conversations.get(position).getUserid()));
		}
		
		// Each listener captures the text already set on its bubble, which is the HTML-rendered
		// plain text, so these lines must run after the setText calls above.
		holder.leftContent.setOnLongClickListener(new MessageLongClickListener(holder.leftContent.getText().toString()));
		holder.rightContent.setOnLongClickListener(new MessageLongClickListener(holder.rightContent.getText().toString()));
		
		// 显示聊天时间
		if (position != 0 && (conversations.get(position).getTime()-conversations.get(position-1).getTime())<=timeGapMillis) {
			// The first row always shows its time. For later rows: with the previous message at
			// 1,000,000 ms and this one at 1,200,000 ms, the gap of 200,000 is at most 300,000, so
			// the header is hidden; a gap of 300,001 shows it.
			holder.timeView.setVisibility(View.GONE);
		}
		else {
			holder.timeView.setVisibility(View.VISIBLE);
			String time = TimeUtils.formatTime(conversations.get(position).getTime(), context);
			holder.timeView.setText(time);
		}
	}
	
	@Override
	public int getItemCount() {
		return (conversations == null) ? 0 : conversations.size();
	}

	class ConversationViewHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView leftHead, rightHead;
		private TextView leftContent, rightContent;
		private TextView timeView;
		
		public ConversationViewHolder(View itemView) {
			super(itemView);
			leftHead = (SimpleDraweeView) itemView.findViewById(R.id.user_head);
			rightHead = (SimpleDraweeView) itemView.findViewById(R.id.already_head);
			leftContent = (TextView) itemView.findViewById(R.id.user_content);
			rightContent = (TextView) itemView.findViewById(R.id.already_content);
			timeView = (TextView) itemView.findViewById(R.id.rc_time);
		}
	}

	/**
	 * On a long press of either bubble id, shows the captured text through PopupMenuHelper with
	 * mode 1, and skips the menu when the text is empty.
	 */
	class MessageLongClickListener implements View.OnLongClickListener {
		private String text = "";
		
		public MessageLongClickListener(String text) {
			this.text = text;
		}
		
		@Override
		public boolean onLongClick(View v) {
			PopupMenuHelper helper = new PopupMenuHelper(context);
			switch(v.getId()) {
			case R.id.user_content:
				if ( !TextUtils.isEmpty(text)) {
					helper.show(v, text, 1);
				}
				break;
			case R.id.already_content:
				if ( !TextUtils.isEmpty(text)) {
					helper.show(v, text, 1);
				}
				break;
			}
			// Returning false leaves the long press unconsumed.
			return false;
		}
	}
}
