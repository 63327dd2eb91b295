/*
 * Shows circle members in a RecyclerView, each row with a head picture, an author image, a
 * formatted nickname and a remove button. Tapping the button hands the member and its bound
 * position to a CircleUserRemover. The remover calls back into this adapter through
 * ApplyActionListener: onItemChanged drops the row and showMessage shows a toast. When the list
 * becomes empty, the CircleDataView callback is told to show its empty state. Taps on the whole
 * row go to an optional ItemClickListener instead.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpInsectCircleDataBean;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.callback.ApplyActionListener;
import cn.qualelor.cartoon.callback.CircleDataView;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.presenter.CircleUserRemover;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 圈子成员
 *
 */
public class CircleMembersAdapter extends RecyclerView.Adapter implements ApplyActionListener {
    private List<ZpInsectCircleDataBean.CircleUserInfo> members = null;
    private Context context;
    /**
     * Only the value 1 hides the remove button; any other value gives it a click handler at bind
     * time.
     */
    private int mode = 0; //模式：为1时隐藏按钮
    private CircleDataView callback = null;
    /**
     * Built in the constructor with this adapter as its listener, so removal results come back to
     * onItemChanged and showMessage.
     */
    private CircleUserRemover memberManager; //成员托管器
    private ItemClickListener itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((MemberViewHolder) holder, position);
    }

    public CircleMembersAdapter(List<ZpInsectCircleDataBean.CircleUserInfo> members, Context context, CircleDataView listener) {
        this.members = members;
        this.context = context;
        memberManager = new CircleUserRemover(context, this);
        callback = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public MemberViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_members_management, parent, false);
        return new MemberViewHolder(itemView);
    }

    /**
     * Each step reads the member at position from the shared list, so position must be below
     * members.size().
     */
    public void bindItemViewHolder(MemberViewHolder holder, final int position) {
        if(mode == 1)
            holder.undoButton.setVisibility(View.INVISIBLE);
        else
            holder.undoButton.setOnClickListener(new MemberClickListener(members.get(position), position));
        // The author image needs only a non-null URL. The nickname and head picture must also be
        // non-empty, otherwise the views are cleared.
        if (members.get(position).getUser_auth_url() != null) {
        	holder.authorImage.setImageURI(Uri.parse(members.get(position).getUser_auth_url()));
        } else {
            holder.authorImage.setImageURI((Uri) null);
        }
        if (!TextUtils.isEmpty(members.get(position).getNickname())) {
        	holder.nameView.setText(StringUtils.formatName(members.get(position).getNickname()));
        } else {
            holder.nameView.setText("");
        }
        if (!TextUtils.isEmpty(members.get(position).getHeadpic())) {
		    holder.headImage.setImageURI(Uri.parse(members.get(position).getHeadpic()));
        } else {
            holder.headImage.setImageURI((Uri) null);
        }
        
        // Concatenating with "" logs the text "null" when the member has no head picture, rather
        // than passing null to the logger.
        Logger.log(CircleMembersAdapter.class.getSimpleName(), members.get(position).getHeadpic()+"");
    }

    @Override
    public int getItemCount() {
        return (members == null) ? 0 : members.size();
    }

    /**
     * Called back by the remover with the index to drop. The size check skips the removal on an
     * already empty list. The empty-state callback fires whenever the list ends up empty,
     * including when it was already empty on entry.
     */
    @Override
    public void onItemChanged(int pos) {
        if(members.size() > 0) {
            members.remove(pos);
            this.notifyItemRemoved(pos);
            this.notifyDataSetChanged();
        }
        if(members.size() == 0 && callback != null) callback.setEmptyState(true);
    }

    @Override
    public void showMessage(String msg) {
        // Shows remover messages as a short toast on the adapter's context.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void setItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Button undoButton;
        private SimpleDraweeView headImage, authorImage;
        private TextView nameView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            undoButton = (Button) itemView.findViewById(R.id.b_undo);
            itemView.setOnClickListener(this);
            headImage = (SimpleDraweeView) itemView.findViewById(R.id.i_head);
            nameView = (TextView) itemView.findViewById(R.id.t_name);
            authorImage=(SimpleDraweeView) itemView.findViewById(R.id.author_img);
        }

        /**
         * Reports the whole item view, not a position. itemClickListener is read at click time, so
         * a listener set after binding still takes effect, and a null listener makes row taps do
         * nothing.
         */
        @Override
        public void onClick(View v) {
            if(itemClickListener != null)
                itemClickListener.onItemClick(v);
        }
    }

    /**
     * 点击事件
     *
     */
    class MemberClickListener implements View.OnClickListener {
        private ZpInsectCircleDataBean.CircleUserInfo member = null;
        private int position = 0; //元素所处位置
        private int extra = 0;

        public MemberClickListener(ZpInsectCircleDataBean.CircleUserInfo member, int position) {
            this.member = member;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // extra is never changed from 0 here, so the remover always receives 0 for it.
            memberManager.confirmRemoveUser(position, extra, member);
        }
    }
}
