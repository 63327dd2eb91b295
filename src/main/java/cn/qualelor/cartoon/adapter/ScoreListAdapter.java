/*
 * Renders score reviews for one book in a RecyclerView from a list passed in at construction, and
 * handles the interactions on each review. Binding fills the avatar, nickname, content, star
 * rating, time and praise state. Taps on the praise icon or count send a praise toggle request, or
 * go to login when no user is logged in. A row tap opens ScoreDetailActivity for a result, a long
 * press offers copying the content, and taps on the avatar or name open the reviewer's home page.
 * The book fields from setBookInfo and the cartoon type serve only as extras for the detail
 * screen, so setBookInfo should run before rows are tapped.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.ScoreListBean;
import cn.qualelor.cartoon.bean.ScorePraiseBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CopyPopup;
import cn.qualelor.cartoon.ui.cartoon.ScoreDetailActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

public class ScoreListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The adapter keeps this list reference and getItemCount reads its size each time, so changes
     * to the list show once the adapter is notified.
     */
    private ArrayList<ScoreListBean.ScoreItemDetailBean> items;
    /**
     * Created on the first long press and then reused for every row.
     */
    private CopyPopup menuDialog;
    private final EventTracker2 tracker;
    private int bookId;
    private String bookName;
    private String bookThumb;
    private int cartoonType;
    public ScoreListAdapter(Context context, ArrayList<ScoreListBean.ScoreItemDetailBean> items,int cartoonType){
        this.context = context;
        this.items = items;
        this.cartoonType = cartoonType;
        tracker = new EventTracker2(context);
    }
    /**
     * These values are used only as extras for the row tap. Until this is called, bookId is 0 and
     * the two strings are null.
     */
    public void setBookInfo(int bookId,String bookName,String bookThumb){
        this.bookId = bookId;
        this.bookName = bookName;
        this.bookThumb = bookThumb;
    }

    //绑定item
    public void bindHolder(final ScoreViewHolder holder, int position) {
        final ScoreListBean.ScoreItemDetailBean item = items.get(position);
        holder.avatarImage.setImageURI(Uri.parse(item.getHead()));
        holder.userNameText.setText(StringUtils.formatNickname(item.getNickname()));
        holder.contentText.setText(item.getContent());
        holder.ratingBar.setRating(item.getScore());
        // add_time is in seconds, and multiplying by the long 1000l gives milliseconds in long
        // arithmetic. For example, 1500000000 becomes 1500000000000, which does not fit in an int.
        holder.timeText.setText(StringUtils.formatDisplayTime(StringUtils.toDateString(item.getAdd_time() * 1000l)));
        // A support count of 0 shows the word 赞 in place of a number, while 12 shows "12". The
        // praise response handler repeats the same rule.
        if (item.getSupport() == 0) {
            holder.praiseCountText.setText("赞");
        } else {
            holder.praiseCountText.setText(item.getSupport() + "");
        }
        if (item.getIs_parise() == 0) {
            holder.praiseIcon.setImageResource(R.mipmap.iv_circle_detail_item_praise);
        } else {
            holder.praiseIcon.setImageResource(R.mipmap.iv_circle_detail_item_praised);
        }

        // The icon and the count run the same code, so either one toggles praise. Users who are
        // not logged in are sent to login and no request is made.
        holder.praiseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppContext.getInstance().isUserLogged()) {
                    togglePraise(item, holder.praiseIcon, holder.praiseCountText);
                } else {
                    AppUtils.gotoLogin(context);
                }
            }
        });
        holder.praiseCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppContext.getInstance().isUserLogged()) {
                    togglePraise(item, holder.praiseIcon, holder.praiseCountText);
                } else {
                    AppUtils.gotoLogin(context);
                }

            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the context to be an Activity. Request code 9 lets the host
                // activity recognise this launch's result in onActivityResult.
                Intent intent = new Intent(context, ScoreDetailActivity.class);
                intent.putExtra("bookid", bookId);
                intent.putExtra("bookname", bookName);
                intent.putExtra("userid", item.getUserid());
                intent.putExtra("bookthumb", bookThumb);
                intent.putExtra("scoredetail", item);
                intent.putExtra("cartoontype", cartoonType);
                ((Activity) context).startActivityForResult(intent, 9);
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The popup is built once and kept. The copy listener is replaced on every long
                // press, so it copies the content of the row pressed last.
                if (menuDialog == null) {
                    menuDialog = new CopyPopup(context);
                }

                if (menuDialog != null) {
                    menuDialog.showAtAnchor(v, context);
                    menuDialog.setCopyListener(new CopyPopup.CopyListener() {
                        @Override
                        public void copyClick() {
                            AppUtils.copyText(context, item.getContent());
                        }
                    });
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserHome(item);
            }
        });
        holder.userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserHome(item);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    /**
     * Inflating with the parent and false gives the view the list's layout parameters without
     * attaching it, since RecyclerView attaches it itself.
     */
    public ScoreViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.score_list_item_layout, parent,false);
        return new ScoreViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast to ScoreViewHolder holds.
        bindHolder((ScoreViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    protected class ScoreViewHolder extends RecyclerView.ViewHolder {

        LinearLayout itemLayout;
        SimpleDraweeView avatarImage;
        TextView userNameText;
        TextView contentText;
        RatingBar ratingBar;
        TextView praiseCountText;
        TextView timeText;
        ImageView praiseIcon;

        public ScoreViewHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.ll_score_item);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.img_score_item);
            userNameText = (TextView) view.findViewById(R.id.tv_score_item_username);
            contentText = (TextView) view.findViewById(R.id.tv_score_item_content);
            ratingBar = (RatingBar) view.findViewById(R.id.rb_item_cartoon_starbar);
            praiseCountText = (TextView) view.findViewById(R.id.tv_scrore_item_praise_num);
            timeText = (TextView) view.findViewById(R.id.tv_score_item_time);
            praiseIcon = (ImageView) view.findViewById(R.id.iv_score_item_praise);
        }
    }
    /**
     * 赞或者取消赞
     */
    private void togglePraise(final ScoreListBean.ScoreItemDetailBean item, final ImageView praiseImage, final TextView praiseText) {
        if(tracker!=null){
            tracker.track("评分_赞", 575);
        }
        AppContext appContext = AppContext.getInstance();
        boolean isParise = false;
        // is_parise 0 means not yet praised, and any other value counts as praised.
        isParise = item.getIs_parise() == 0 ? false : true;

        int type = isParise ? 1 : 0;
        // type is the action to request: not praised gives 1 and praised gives 0. For example,
        // is_parise 2 makes isParise true, which maps to 1 and is then flipped to 0.
        type = type == 0 ? 1 : 0;
        PostFormBuilder getRequestBuilder = HttpClient.post().url(ApiUrls.SCORE_PRAISE);
        getRequestBuilder.addParam("userid", appContext.getUserId() + "");
        getRequestBuilder.addParam("commentid", item.getCid() + "");
        getRequestBuilder.addParam("type", type + "");
        getRequestBuilder.sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    public void handleResponse(String response, int id) {
                        // The reply is parsed with ScorePraiseBean as its data type, and only code
                        // 0 changes the views or the item.
                        BaseBean bean = GsonUtils.fromJsonToBean(response, ScorePraiseBean.class);
                        if (bean.getCode() == 0) {
                            ScorePraiseBean praiseBean = (ScorePraiseBean) bean.getData();
                            // The server's type, not the requested one, decides the icon, so the
                            // view follows what the server reports.
                            int type = praiseBean.getType();
                            if (type == 0) {
                                praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praise);
                            } else {
                                praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praised);
                            }
                            if (praiseBean.getSupport() == 0) {
                                praiseText.setText("赞");
                            } else {
                                praiseText.setText(praiseBean.getSupport() + "");
                            }
                            // Writing the result back into the item keeps a later rebind of this
                            // row in line with what was just shown.
                            item.setIs_parise(type);
                            item.setSupport(praiseBean.getSupport());
                        }
                    }
                });
    }
    /**
     * Opens the reviewer's page with their user id passed as "targetid".
     */
    private void openUserHome(ScoreListBean.ScoreItemDetailBean info){
        Intent i = new Intent(context, PersonalNewHomeActivity.class);
        i.putExtra("targetid", info.getUserid());
        AppUtils.openActivity(context, PersonalNewHomeActivity.class, i);
    }
}
