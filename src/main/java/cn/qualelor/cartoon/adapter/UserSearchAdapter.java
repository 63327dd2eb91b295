/*
 * Shows user search results as rows with a level icon, avatar, nickname, optional verification
 * badge, fan count and a follow button, and handles taps on the row and on that button. Each bind
 * creates two UserFollowListener instances that share one onClick and tell the tap apart by the
 * clicked view's id. A row tap forwards its position to the PositionCallback from setItemListener.
 * A button tap by a logged-in user submits a reaction through ReactionHelper, and on success the
 * user is marked as followed, the button fades out through FadeOutHelper and the row is rebound.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpSearchUserBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 用户搜索结果adapter
 */
public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder> {
    private Context context;
    private List<ZpSearchUserBean> users;
    /**
     * Runs the fade on the follow button after a successful request and calls back when it
     * finishes, so the row can be rebound.
     */
    private final FadeOutHelper avatarLoader;
    /**
     * Optional; when null, row taps do nothing.
     */
    private PositionCallback itemListener;

    public UserSearchAdapter(Context context, List<ZpSearchUserBean> users) {
        this.context = context;
        this.users = users;
        this.avatarLoader = new FadeOutHelper(context);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, final int position) {

        bindItemHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users == null ? 0 : users.size();
    }

    public UserViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        View itemView = inflate.inflate(R.layout.item_zp_search_user, parent, false);
        return new UserViewHolder(itemView);
    }

    public void bindItemHolder(UserViewHolder holder, final int position) {
        // The level icon comes from the level id nested in the user's level title, mapped through
        // LevelUtils.
        holder.levelIcon.setImageResource(LevelUtils.getLevelIcon(users.get(position).getUser_lv_title().getExp_lv_id()));
        holder.avatar.setImageURI(Uri.parse(users.get(position).getHead()));
        holder.titleText.setText(users.get(position).getNickname());
        // A non-empty auth URL shows the badge and switches the nickname to the certification
        // color; otherwise the badge is hidden with INVISIBLE, keeping its space, and the default
        // color is used.
        if (!TextUtils.isEmpty(users.get(position).getUser_auth_url())) {
            holder.authImage.setImageURI(Uri.parse(users.get(position).getUser_auth_url()));
            holder.authImage.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.certification_color));
        } else {
            holder.authImage.setVisibility(View.INVISIBLE);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
        }
        holder.workCount.setText("粉丝 " + users.get(position).getConcerned_num());
        // A concern value of 0 shows the button as selected; any other value hides it.
        if (users.get(position).getUser_concern() == 0) {
            holder.followButton.setSelected(true);
            holder.followButton.setVisibility(View.VISIBLE);
        } else {
            holder.followButton.setSelected(false);
            holder.followButton.setVisibility(View.INVISIBLE);
        }

        View.OnClickListener memberListener = new UserFollowListener(position, null);
        holder.container.setOnClickListener(memberListener);
        // Only this listener gets the button, so only the follow path can change or fade it.
        View.OnClickListener joinListener = new UserFollowListener(position, holder.followButton);
        holder.followButton.setOnClickListener(joinListener);
    }

    public void setItemListener(PositionCallback itemListener) {
        this.itemListener = itemListener;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView workCount;
        private TextView followButton;
        private ImageView levelIcon;
        private SimpleDraweeView avatar;
        private SimpleDraweeView authImage;
        private LinearLayout container;

        public UserViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.theme_work_title);
            workCount = (TextView) itemView.findViewById(R.id.theme_work_num);
            // This id is the one onClick switches on to pick the follow path.
            followButton = (TextView) itemView.findViewById(R.id.cancel_concern);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.all_theme_img);
            authImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
            container = (LinearLayout) itemView.findViewById(R.id.linlayouts);
        }

    }

    /**
     * 用户关注事件监听器
     */
    class UserFollowListener implements View.OnClickListener {
        private int position = 0;
        /**
         * Stays null for the row listener.
         */
        private TextView button;

        public UserFollowListener(int pos, View v) {
            position = pos;
            if (v != null) {
                button = (TextView) v;
            }

        }

        @Override
        public void onClick(View v) {
            ReactionHelper reactionHelper = null;
            AppContext appContext;

            // One listener class serves both the row and the button, so the view id alone picks
            // the action.
            switch (v.getId()) {
                //点击关注事件
                case R.id.cancel_concern:
                    appContext = AppUtils.getAppContext(context);
                    // Without a logged-in user no request is made and the login screen is opened
                    // instead.
                    if (appContext.isUserLogged()) {
                        reactionHelper = new ReactionHelper(context);
                        // Guards against the list having shrunk since this row was bound.
                        if (users != null && users.size() > position) {
                            // Sends the current user's id, the tapped user's id and the fixed
                            // value 1; the row changes only in onSuccess.
                            reactionHelper.submitReaction(appContext.getUserId(),
                                    users.get(position).getUserid(),
                                    1, new LoadCallback() {
                                        @Override
                                        public void onSuccess(String str) {
                                            // Checked again because the reply arrives later and
                                            // the list may have changed meanwhile.
                                            if (users != null && users.size() > position) {
                                                if (button != null) {
                                                    button.setSelected(false);
                                                }
                                                // Marked followed before the fade, so the rebind
                                                // triggered when it finishes sees 1 and hides the
                                                // button.
                                                users.get(position).setUser_concern(1);
                                                avatarLoader.fadeOutAndNotify(button, new FlyListener() {
                                                    @Override
                                                    public void onFinish(int id) {
                                                        notifyItemChanged(position);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(String str) {
                                        }
                                    });
                        }
                    } else {
                        //没有登录时，则跳转到登录界面
                        context.startActivity(new Intent(context, LoginUI.class));
                    }
                    break;
                //点击用户事件
                case R.id.linlayouts:
                    if (itemListener != null) {
                        itemListener.onPositionClick(position);
                    }
                    break;
            }
        }
    }
}
