/*
 * Shows circle search results as rows with an avatar, name, introduction, member and post counts,
 * and a join button, and handles taps on the row and on that button. Each bind creates two
 * CircleJoinListener instances that share one onClick and tell the tap apart by the clicked view's
 * id. A row tap forwards its position to the PositionCallback set through setItemListener. A
 * button tap by a logged-in user starts a CircleApi request, and a reply whose code is 0 marks the
 * item as joined, fades the button through FadeOutHelper and rebinds the row. The items list is
 * held by reference and read by bound position, with size checks before each use in the click
 * path.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CircleDetailInfo;
import cn.qualelor.cartoon.bean.SquareSearchResultBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.contract.CircleDetailCallback;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.CircleApi;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.ui.login.LoginUI;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

/**
 * 圈子搜索结果adapter
 */
public class CircleSearchAdapter extends RecyclerView.Adapter<CircleSearchAdapter.CircleViewHolder> {
    private Context context;
    private List<SquareSearchResultBean.SquareSearchResultItemBean> items;
    /**
     * Prepended to every item's head value to form the avatar URI; while it is "" the raw head
     * value is parsed as the URI.
     */
    private String headPrefix = "";
    /**
     * Runs the fade on the join button after a successful reply and calls back when it finishes,
     * so the row can be rebound.
     */
    private FadeOutHelper avatarLoader;
    /**
     * Optional; when null, row taps do nothing.
     */
    private PositionCallback itemListener;

    public CircleSearchAdapter(Context context, List<SquareSearchResultBean.SquareSearchResultItemBean> items) {
        this.context = context;
        this.items = items;
        this.avatarLoader = new FadeOutHelper(context);
    }

    @Override
    public CircleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CircleViewHolder holder, final int position) {

        bindItemHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before results arrive.
        return items == null ? 0 : items.size();
    }

    /**
     * 设置头像前缀
     *
     * @param headPrefix
     */
    public void setHeadPrefix(String headPrefix) {
        this.headPrefix = headPrefix;
    }

    public CircleViewHolder createItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        // Inflating against the parent without attaching lets the row keep the layout params
        // declared in its XML.
        View itemView = inflate.inflate(R.layout.item_zp_search_circle, parent, false);
        return new CircleViewHolder(itemView);
    }

    public void bindItemHolder(CircleViewHolder holder, final int position) {

        SquareSearchResultBean.SquareSearchResultItemBean item = items.get(position);
        String headUri = headPrefix + item.getHead();
        holder.headImage.setImageURI(Uri.parse(headUri));
        holder.circleName.setText(item.getName());
        holder.circleDesc.setText(item.getIntroduction());
        holder.memberCount.setText("成员 " + item.getMember_num() + "  帖子 " + item.getArticle_num());
        // A join flag of 1 hides the button with INVISIBLE, so it still takes its space and the
        // row text does not shift; any other value shows it in the selected state.
        if (item.getCircle_is_join() == 1) {
            holder.joinButton.setSelected(false);
            holder.joinButton.setVisibility(View.INVISIBLE);
        } else {
            holder.joinButton.setSelected(true);
            holder.joinButton.setVisibility(View.VISIBLE);
        }

        //设置圈子点击事件
        View.OnClickListener memberListener = new CircleJoinListener(position, null);
        holder.resultLayout.setOnClickListener(memberListener);
        // Only this listener gets the button, so only the join path can change its selected state
        // or fade it out.
        View.OnClickListener joinListener = new CircleJoinListener(position, holder.joinButton);
        holder.joinButton.setOnClickListener(joinListener);
    }

    public void setItemListener(PositionCallback itemListener) {
        this.itemListener = itemListener;
    }

    class CircleViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout resultLayout;
        private SimpleDraweeView headImage;
        private TextView circleName;
        private TextView circleDesc;
        private TextView memberCount;
        private TextView joinButton;

        public CircleViewHolder(View itemView) {
            super(itemView);
            // The join button's id is the one onClick switches on to pick the join path.
            joinButton = (TextView) itemView.findViewById(R.id.cancel_concern);
            headImage = (SimpleDraweeView) itemView.findViewById(R.id.img_header);
            circleName = (TextView) itemView.findViewById(R.id.tv_circle_name);
            circleDesc = (TextView) itemView.findViewById(R.id.tv_circle_des);
            memberCount = (TextView) itemView.findViewById(R.id.tv_circle_chengyuan);
            resultLayout = (LinearLayout)itemView.findViewById(R.id.rl_search_result);
        }

    }

    /**
     * 圈子加入事件监听器
     */
    class CircleJoinListener implements View.OnClickListener {
        private int position = 0;
        /**
         * Stays null for the row listener; the fade and setSelected calls then receive or skip a
         * null button.
         */
        private TextView button;

        public CircleJoinListener(int pos, View v) {
            position = pos;
            if (v != null) {
                button = (TextView) v;
            }

        }

        @Override
        public void onClick(View v) {
            final CircleDetailCallback callBack;
            AppContext appContext;

            // One listener class serves both the row and the button, so the view id alone picks
            // the action.
            switch (v.getId()) {
                //点击圈子加入事件
                case R.id.cancel_concern:
                    appContext = AppUtils.getAppContext(context);
                    // Without a logged-in user no request is made and the login screen is opened
                    // instead.
                    if (appContext.isUserLogged()) {
                        // Guards against the list having shrunk since this row was bound.
                        if (items != null && items.size() > position) {
                            callBack = new CircleDetailCallback() {

                                @Override
                                public void onQuitResult() {
                                }

                                @Override
                                public void onError(String str) {
                                }

                                @Override
                                public void onJoinResult(String str, int id) {
                                    JsonUtils jsonUtils = new JsonUtils();
                                    // Only a reply whose "code" field is 0 changes state; other
                                    // codes and the remaining callbacks below are ignored.
                                    if (jsonUtils.getJsonIntValue(str, "code") == 0) {
                                        // Checked again because the reply arrives later and the
                                        // list may have changed while the request was pending.
                                        if (items != null && items.size() > position) {
                                            items.get(position).setCircle_is_join(1);
                                            // The item is marked joined first, so the rebind
                                            // triggered after the fade sees flag 1 and keeps the
                                            // button hidden.
                                            avatarLoader.fadeOutAndNotify(button, new FlyListener() {
                                                @Override
                                                public void onFinish(int id) {
                                                    notifyItemChanged(position);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onCircleDetailLoaded(String str, CircleDetailInfo circleDetailInfo, boolean isJoined) {
                                }

                                @Override
                                public void onSignResult(String str, Map<String, Object> flyParams) {
                                }
                            };

                            // The selected state is cleared as soon as the tap is accepted, before
                            // any reply arrives.
                            if (button != null) {
                                button.setSelected(false);
                            }
                            // The request is keyed by the tapped item's id, and its result comes
                            // back through the callback built above.
                            CircleApi circleApi = new CircleApi(callBack, items.get(position).getId());
                            circleApi.loadCircleInfo(0, appContext.getUserId());
                        }
                    } else {
                        //没有登录时，则跳转到登录界面
                        context.startActivity(new Intent(context, LoginUI.class));
                    }
                    break;
                //点击圈子事件
                case R.id.rl_search_result:
                    if (itemListener != null) {
                        itemListener.onPositionClick(position);
                    }
                    break;
            }
        }
    }
}
