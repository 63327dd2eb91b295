/*
 * Binds a list of circle posts to RecyclerView rows. Each row shows the author, level, medal,
 * text, tags, pictures, and comment and praise counts, plus a follow button or, on the user's own
 * posts, a view count. bindHolder fills a PostViewHolder whose views were looked up once. It also
 * wires clicks that open other screens, forward to a PostActionListener, or start network requests
 * for praising, following, reporting and deleting. Request callbacks change the shared posts list
 * and its post objects in place, then update the row directly or through notify calls, so later
 * binds show the new state. Picture URLs are sized from the screen width taken in the constructor
 * or from each grid cell, and a loaded picture opens the Transferee viewer when tapped.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.TagInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.listener.FlyListener;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CirclePostManageDialog;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.ui.helper.TagNameUtil;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.ZpCircleRetrieveActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.widget.EllipsizeTextView;
import cn.qualelor.cartoon.widget.MultiImageView;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.TagGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class CircleDetailAdapter3 extends RecyclerView.Adapter<CircleDetailAdapter3.PostViewHolder> implements FlyListener {


    /**
     * Must be an Activity: the constructor casts it to read display metrics, and the comment click
     * starts an activity for result through it.
     */
    private Context context = null;
    /**
     * The caller's list is kept by reference, so the delete callbacks that remove entries by
     * position change the caller's list too, and the follow callback checks entries in it.
     */
    private ArrayList<CircleDetailPostInfo> posts = null;
    /**
     * isPraise is compared only against this 0, so any other value shows as praised; a successful
     * praise writes praisedValue (1).
     */
    private int notPraisedValue = 0;
    private int praisedValue = 1;
    /**
     * Non-zero selects the management dialog in showPostMenu; it is also sent with tag searches.
     */
    private int masterFlag = 0;
    private AppContext appUser = null;
    private final SharedPreferences preferences;
    private int tagTransfer;
    private final com.nostra13.universalimageloader.core.DisplayImageOptions imageLoaderOptions;
    private PostActionListener actionListener = null;
    /**
     * Taken once at construction and used only by showPostMenu; bindHolder and the requests read
     * appUser.getUserId() each time.
     */
    private int currentUserId = 0;
    private String[] reportCauses = null;
    private CirclePostManageDialog reportDialog = null;
    private PromptDialog deleteDialog = null;
    /**
     * Decides both whether the circle link is shown and how much width layoutTags leaves for tags.
     */
    private boolean showCircleName = false;
    /**
     * The "#.0" pattern is handed to StringUtils.formatCount for the comment and praise counts.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.0");
    private final FadeOutHelper concernHelper;
    /**
     * Pixel width read once in the constructor; it sizes the viewer URLs in buildThumbUrls and the
     * tag width in layoutTags.
     */
    private final int screenWidth;
    /**
     * Null until setTransferee is called; showImageViewer's click uses it directly.
     */
    private com.transferee.transfer.Transferee transferee;

    @Override
    public void onBindViewHolder(PostViewHolder viewHolder, final int i) {
        bindHolder(viewHolder, i);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Ids are the adapter position, so a post's id changes when an earlier post is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public CircleDetailAdapter3(Context context, ArrayList<CircleDetailPostInfo> posts, int masterFlag, com.nostra13.universalimageloader.core.DisplayImageOptions imageLoaderOptions) {
        super();
        this.context = context;
        this.posts = posts;
        this.masterFlag = masterFlag;
        this.appUser = AppUtils.getAppContext(context);
        this.currentUserId = appUser.getUserId();
        this.imageLoaderOptions = imageLoaderOptions;
        // One confirm dialog serves every post; showPostMenu replaces its listener before each
        // show.
        deleteDialog = new PromptDialog(context, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_post_confirm);
        preferences = AppConstants.getPreferences(context);
        tagTransfer = preferences.getInt("tag_transfer", 0);
        // Reasons listed by the report dialog; the reason value it returns is sent as cause_type
        // by reportPost.
        reportCauses = this.context.getResources().getStringArray(
                R.array.report_comment_2);
        concernHelper = new FadeOutHelper(context, this);
        // The cast fails unless the context is an Activity; screenWidth is fixed from here on.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    /**
     * While true, taps on a post's description don't reach the action listener; taps on the rest
     * of the row still do.
     */
    public void setLoading(boolean isLoading) {
        this.isloading = isLoading;
    }

    private boolean isloading = false;

    public void setShowCircleName(boolean showCircleName) {
        this.showCircleName = showCircleName;
    }

    /**
     * The second argument is the view type passed from onCreateViewHolder, not a position; every
     * type gets the same layout.
     */
    public CircleDetailAdapter3.PostViewHolder createHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.circle_detail_item, null);

        return new CircleDetailAdapter3.PostViewHolder(view);
    }

    /**
     * Looks up every row view once, so a recycled row only needs new data and listeners in
     * bindHolder.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout contentLayout = null;
        private ImageView levelIcon = null;
        private SimpleDraweeView avatar = null;
        private TextView nameText = null;
        private TextView timeText = null;
        private EllipsizeTextView descText = null;
        private MultiImageView imagesView = null;
        private TextView commentText = null;
        private TextView praiseText = null;
        private TagGroup tagGroup = null;
        private TextView circleText = null;
        private LinearLayout labelLayout;
        private ImageView activeIcon;
        private final TextView concernText;
        private final RelativeLayout concernLayout;
        private LinearLayout medalLayout;
        private TextView medalNameText;
        private TextView loveText;
        private final RelativeLayout seeNumLayout;
        private final TextView seeNumText;

        public PostViewHolder(View itemView) {
            super(itemView);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.ll_circle_detail_item_content);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.header);
            nameText = (TextView) itemView.findViewById(R.id.square_newst_item_author);
            timeText = (TextView) itemView.findViewById(R.id.square_newst_item_time);
            descText = (EllipsizeTextView) itemView.findViewById(R.id.tv_circle_detail_item_des);
            imagesView = (MultiImageView) itemView.findViewById(R.id.multiImagView);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment_num);
            praiseText = (TextView) itemView.findViewById(R.id.tv_praise_num);
            tagGroup = (TagGroup) itemView.findViewById(R.id.ll_circle_detail_flag);
            circleText = (TextView) itemView.findViewById(R.id.tv_from_circle);
            labelLayout = (LinearLayout) itemView.findViewById(R.id.rl_circle_detail_item_label);
            activeIcon = (ImageView) itemView.findViewById(R.id.iv_activeFlag);
            concernText = (TextView) itemView.findViewById(R.id.tv_concern);
            concernLayout = (RelativeLayout) itemView.findViewById(R.id.rl_concern);
            medalLayout = (LinearLayout) itemView.findViewById(R.id.l_xunzhang);
            medalNameText = (TextView) itemView.findViewById(R.id.t_circle);
            loveText = (TextView) itemView.findViewById(R.id.t_love);
            seeNumLayout = (RelativeLayout) itemView.findViewById(R.id.rl_see_num);
            seeNumText = (TextView) itemView.findViewById(R.id.tv_see_num);
        }

    }

    /**
     * The holder may have shown another post before, so most views are set or reset on every bind,
     * and each listener captures this bind's position and post.
     */
    public void bindHolder(final CircleDetailAdapter3.PostViewHolder holder, final int position) {
        final CircleDetailPostInfo post = posts.get(position);
        Uri avatarUri = Uri.parse(post.getHead());
        holder.avatar.setImageURI(avatarUri);
        holder.nameText.setText(StringUtils.safeString(post.getAuthor()));
        // The post time is in seconds; multiplying by 1000L gives milliseconds in long arithmetic.
        // For example, 1,500,000,000 s becomes 1,500,000,000,000 ms, which an int could not hold.
        String timeText = StringUtils.formatTime(StringUtils.toDate(post.getTime() * 1000L));
        holder.timeText.setText(timeText);

        int imageId;
        // Any failure while resolving the level icon is swallowed, and the icon is then
        // cleared.
        try {
            imageId = post.getVIP(post.getLvIfo().getExp_lv_id());
            holder.levelIcon.setImageResource(imageId);
        } catch (Exception e) {
            e.printStackTrace();
            holder.levelIcon.setImageDrawable(null);
        }
        if (post.isActivte()) {
            holder.activeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.activeIcon.setVisibility(View.GONE);
        }
        // A one-element array because the anonymous callback can't assign a local variable; a
        // fresh array each bind starts the flag at false.
        final boolean[] descEllipsized = {false};
        StringUtils.showEllipsizedText(context,
                StringUtils.safeString(post.getContent()), holder.descText,
                new StringUtils.EllipsizeCallback() {
                    @Override
                    public void onResult(boolean isEllipsized) {
                        if (isEllipsized) {
                            // Marks only this row, so description clicks on this row are
                            // ignored while its text is ellipsized.
                            descEllipsized[0] = true;
                        }
                    }
                });
        // A tap reaches the action listener only when a listener is set, the loading flag is false
        // and the text was not ellipsized.
        holder.descText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null && !isloading && !descEllipsized[0]) {
                    actionListener.onPostAction(position, post);
                    isloading = false;
                }
            }
        });
        // A zero count shows the label text instead of a number; non-zero counts go through
        // formatCount with the one-decimal pattern.
        holder.commentText
                .setText(post.getComment_num() == 0 ? "评论" : StringUtils
                        .formatCount(post.getComment_num(), decimalFormat));
        // Same rule for praise; togglePraise later writes plain numbers into this view without
        // this label rule.
        holder.praiseText.setText(post.getPraise() == 0 ? "赞" : StringUtils
                .formatCount(post.getPraise(), decimalFormat));
        // When showCircleName is false, the circle view's visibility is not touched here and keeps
        // whatever state it had.
        if (showCircleName) {
            // The link needs a non-blank name and a non-zero circle id; layoutTags uses the same
            // test to size the tag row.
            if (post.getCircle_name() == null
                    || StringUtils.isBlank(post.getCircle_name())
                    || post.getThid() == 0) {
                holder.circleText.setVisibility(View.GONE);
            } else {
                holder.circleText.setVisibility(View.VISIBLE);
                holder.circleText.setText(post.getCircle_name());
                holder.circleText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,
                                SquareCircleDetailActivity.class);
                        intent.putExtra("circleId",
                                post.getThid());
                        intent.putExtra("needRefresh", true);
                        context.startActivity(intent);
                    }
                });
            }
        }
        // A non-empty user_auth_url picks the certification color for the name; otherwise the
        // plain name color is set, so recycled rows don't keep the wrong one.
        if (!TextUtils.isEmpty(post.getUser_auth_url())) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.certification_color));
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
        }
        // Reads back the name just set, trimmed, so the length check below works on what is shown.
        String nameString = holder.nameText.getText().toString().trim();
        int nameLen = 0;
        if (!TextUtils.isEmpty(nameString)) {
            nameLen = nameString.length();
        }
        // A medal takes room on the name line, so the limit drops from 8 to 6 characters. A
        // 10-character name becomes its first 6 plus "..." with a medal and its first 8 plus "..."
        // without; a 7-character name is cut only with a medal.
        if (post.getCur_medal_data() != null && !TextUtils.isEmpty(post.getCur_medal_data().getFans_name())) {
            holder.medalLayout.setVisibility(View.VISIBLE);
            holder.medalNameText.setText(post.getCur_medal_data().getFans_name());
            // Appending "" turns the title into a String before it is passed to setText.
            holder.loveText.setText(post.getCur_medal_data().getCur_title() + "");
            if (nameLen > 6) {
                String shortName = nameString.substring(0, 6);
                holder.nameText.setText(shortName + "...");
            }
            holder.medalLayout.setOnClickListener(new MedalClickListener(context, post.getCur_medal_data().getMedal_url()));
        } else {
            holder.medalLayout.setVisibility(View.GONE);
            if (nameLen > 8) {
                String shortName = nameString.substring(0, 8);
                holder.nameText.setText(shortName + "...");
            }
        }
        // An empty or missing tag list clears the group, so a recycled row shows none of the
        // previous post's tags.
        ArrayList<TagInfo> tags = post.getWorks_tag();
        if (tags == null || tags.size() == 0) {
            holder.tagGroup.removeAllViews();
        } else {
            layoutTags(holder, post);
        }
        // Hidden first so a recycled row whose post has no pictures doesn't keep the previous
        // pictures.
        holder.imagesView.setVisibility(View.GONE);
        final String worksPicHead = post.getWorks_pic_head();
        if (post != null && post.getWorks_pic() != null
                && post.getWorks_pic().size() > 0) {
            holder.imagesView.setVisibility(View.VISIBLE);
            // The loader gets an ImageView, its picture index (this position shadows the row
            // position), the whole picture list, a cell size and the cell views.
            holder.imagesView
                    .setOnLoadTransfereeImgL(new MultiImageView.OnLoadTransfereeImgL() {
                        @Override
                        public void loadImg(final ImageView imageView, final int position, final List<WorkPic> workPicList, int width, int height, final List<ImageView> imageViewList) {
                            // Every URL is rebuilt with this cell size, but only the one at the
                            // picture index is loaded into this view.
                            final List<String> list = buildImageUrls(worksPicHead, workPicList, width, height);
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(list.get(position), imageView, imageLoaderOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // The viewer click is installed only when this picture
                                    // finishes loading; a failed or cancelled load leaves the cell
                                    // without a click.
                                    showImageViewer(position, buildThumbUrls(worksPicHead, workPicList), imageView, list, imageViewList);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                        }
                    });
            holder.imagesView.setList(post.getWorks_pic());
        }
        // Any isPraise other than 0 shows the praise view as selected.
        if (post.getIsPraise() == notPraisedValue) {
            holder.praiseText.setSelected(false);
        } else {
            holder.praiseText.setSelected(true);
        }
        // The index from TagGroup selects the works_tag entry. The name is sent only when the
        // clicked tag text is non-empty, while the tag id is always sent as a String.
        holder.tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag, int index) {
                post.getWorks_tag().get(index).getTag_id();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(tag)) {
                    intent.putExtra("name", post.getWorks_tag().get(index).getTag_name());
                }
                intent.putExtra("Tagid", post.getWorks_tag().get(index).getTag_id() + "");
                intent.putExtra("masterFlag", masterFlag);
                intent.setClass(context, ZpCircleRetrieveActivity.class);
                context.startActivity(intent);
            }
        });
        // The tag records which post this view shows; togglePraise compares it when a response
        // arrives, since the view may have been rebound to another post by then.
        holder.praiseText.setTag(post);
        holder.praiseText.setOnClickListener(new PostClickListener(post,
                holder.praiseText));
        // Opens the detail screen for result with request code 1. A post with no comments opens
        // with the keyboard flag; otherwise it opens with is_fix_comment.
        holder.commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CardDetailActivity.class);
                intent.putExtra("work_id", post.getId());
                intent.putExtra("position", position);
                intent.putExtra("show_circle", true);
                if (post.getComment_num() == 0) {
                    intent.putExtra("is_show_keyboard", true);
                } else {
                    intent.putExtra("is_fix_comment", true);
                }
                ((Activity) context).startActivityForResult(intent, 1);
            }
        });
        // Row taps go to the action listener without checking the loading flag.
        holder.contentLayout
                .setOnClickListener(new PostClickListener(position, post));
        //如果是自己显示看过我的人数
        if (appUser.getUserId() == post.getUserid()) {
            holder.concernLayout.setVisibility(View.GONE);
            holder.seeNumLayout.setVisibility(View.VISIBLE);
            holder.seeNumText.setText(String.valueOf(post.getLook_count()));
        } else {
            holder.seeNumLayout.setVisibility(View.GONE);
            // An author already followed gets no button. Otherwise the button is reset to
            // unselected and "关注", since a recycled row may still show the "已关注" state that
            // followUser set.
            if (post.isUserConcern()) {
                holder.concernLayout.setVisibility(View.GONE);
            } else {
                holder.concernLayout.setVisibility(View.VISIBLE);
                holder.concernLayout.setSelected(false);
                holder.concernText.setText("关注");
            }
        }
        // The request runs only when checkLogin reports a logged-in user.
        holder.concernLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkLogin(context)) {
                    followUser(post.getUserid(), holder, position);
                }
            }
        });
    }

    /**
     * Builds one screen-width URL per picture, with the height kept to the picture's aspect ratio.
     * For example, screenWidth 1080 and a 540 × 800 picture give s = 2 and height 1600. GIF paths
     * keep the raw URL. Each WorkPic's url is also set to head plus thumb, so the passed pictures
     * are changed by this call.
     */
    private List<String> buildThumbUrls(String worksPicHead,
                                        List<WorkPic> them) {
        List<String> imgs = new ArrayList<String>();
        int width = screenWidth / 2;
        int height = width;
        for (int i = 0; i < them.size(); i++) {
            double s = (double) screenWidth / them.get(i).getW();
            height = (int) (them.get(i).getH() * s);
            String imageUrl = worksPicHead + them.get(i).getThumb();
            if (!me.nereo.multi_image_selector.MediaMimeType.isGifPath(imageUrl)) {
                imgs.add(ImageUrlUtils.resizeUrl(imageUrl, screenWidth, height));
            } else {
                imgs.add(imageUrl);
            }
            them.get(i).setUrl(worksPicHead + them.get(i).getThumb());
        }
        return imgs;
    }

    /**
     * Must be called before any loaded picture is tapped, because the viewer click uses the field
     * without a check.
     */
    public void setTransferee(com.transferee.transfer.Transferee transferee) {
        this.transferee = transferee;
    }

    /**
     * Receives taps on a row or on its description, with the position and post captured at bind
     * time.
     */
    public interface PostActionListener {
        void onPostAction(int position, CircleDetailPostInfo post);
    }

    public void setActionListener(PostActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Serves two views, told apart by view id. The content constructor leaves praiseView null and
     * the praise constructor leaves position at 0, so each instance fits only the view it was
     * built for.
     */
    class PostClickListener implements View.OnClickListener {

        private CircleDetailPostInfo post = null;
        private TextView praiseView = null;
        private int position;

        public PostClickListener(int position, CircleDetailPostInfo post) {
            this.position = position;
            this.post = post;
        }

        public PostClickListener(CircleDetailPostInfo post, TextView praiseView) {
            this.post = post;
            this.praiseView = praiseView;
        }

        @Override
        public void onClick(View v) {
            // Clicks from any other view id are ignored.
            switch (v.getId()) {
                case R.id.ll_circle_detail_item_content:
                    if (actionListener != null) {
                        actionListener.onPostAction(position, post);
                    }
                    break;
                case R.id.tv_praise_num:
                    togglePraise(post, praiseView);
                    break;
            }
        }
    }

    /**
     * FlyListener callback with a row position; rebinding the row redraws it from the post data,
     * so an author marked as followed keeps the button hidden.
     */
    @Override
    public void onFinish(int position) {
        notifyItemChanged(position);
    }

    int selectedIndex;
    int pendingIndex;
    int cachedPosition;
    int cachedIndex;

    /**
     * position is the one captured at bind time; a list that shifts before the response arrives
     * is left unmarked.
     */
    private void followUser(int userId, final CircleDetailAdapter3.PostViewHolder holder, final int position) {
        // Nothing is sent when no app context is available. The ScoreTask carries the current user
        // and the target author, and only its onResult branch acts.
        AppContext appContext = AppUtils.getAppContext(context);
        if (appContext != null) {
            final int cuid = appContext.getUserId();
            ScoreTask task = new ScoreTask(context, cuid, userId, 1);
            task.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params,
                                     Map<String, File> fileParams) {
                    // Only a successful result updates the row. It marks the post as concerned, so
                    // later binds hide the button, then fades the button out; concernHelper
                    // reports back through refreshItem. Errors leave the row unchanged, and so does
                    // a list changed meanwhile that no longer holds this author there.
                    if (position >= posts.size() || posts.get(position).getUserid() != userId) {
                        return;
                    }
                    posts.get(position).setUser_concern(1);
                    holder.concernLayout.setSelected(true);
                    holder.concernText.setText("已关注");
                    concernHelper.hideWithPosition(holder.concernLayout, position);
                }

                @Override
                public void onResponse(RequestError error,
                                       Map<String, Object> params, Map<String, File> fileParams) {

                }

                @Override
                public void onError(ApiException e,
                                    Map<String, Object> params, Map<String, File> fileParams) {

                }

                @Override
                public void onFinished() {
                }

            });
            task.start();
        }
    }

    /**
     * Picks one of three dialogs. A non-zero masterFlag opens the management dialog, the user's
     * own post asks to confirm deletion, and any other post opens the report reasons. The given
     * position is what a later deletion removes.
     */
    private void showPostMenu(int position, final CircleDetailPostInfo post) {
        if (masterFlag != 0) {
            showPostDialog(post, position);
        } else {
            if (currentUserId == post.getUserid()) {
                // The shared dialog's listener is replaced on each call, so confirming deletes the
                // post from the latest call.
                deleteDialog
                        .setOnPromptListener(new PromptDialog.OnPromptListener() {
                            @Override
                            public void dismiss(PromptDialog dialog) {
                            }

                            @Override
                            public void createDialog(PromptDialog dialog) {

                            }

                            @Override
                            public void confirm(PromptDialog dialog) {
                                deletePost(post, position);
                            }

                            @Override
                            public void cancel(PromptDialog dialog) {
                            }
                        });
                deleteDialog.show();
            } else {
                // A new report dialog is built for each call, and reportPost runs from
                // autoChangeSelected with the reason value it receives.
                PromptSelectTextDialog dialog = new PromptSelectTextDialog(
                        context, -1, reportCauses,
                        new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                            @Override
                            public void back() {
                            }

                            @Override
                            public void autoChangeSelected(int reason) {
                                reportPost(post, position, reason);
                            }
                        });
                dialog.setTitleTxt(R.string.report_title);
                dialog.show();
            }
        }
    }

    /**
     * The management dialog is created once with masterFlag and reused. Each call loads the
     * current post and replaces the deletion listener, which removes the post at this position and
     * redraws the whole list.
     */
    private void showPostDialog(final CircleDetailPostInfo info,
                                final int position) {
        if (reportDialog == null) {
            reportDialog = new CirclePostManageDialog(context, masterFlag);
        }
        reportDialog.updatePost(info);
        reportDialog
                .setPostDeletedListener(new CirclePostManageDialog.PostDeletedListener() {

                    @Override
                    public void onPostDeleted() {
                        posts.remove(position);
                        CircleDetailAdapter3.this.notifyDataSetChanged();
                    }
                });
        reportDialog.show();
    }

    /**
     * Reports the post with target_type 0 and the chosen reason. A network error only prints the
     * exception; a response goes through the result code below.
     */
    private void reportPost(final CircleDetailPostInfo post, int position,
                            int reason) {
        int userId = appUser.getUserId();
        HttpClient.post().url(ApiUrls.REPORT_POST_URL).addParam("target_type", String.valueOf(0))
                .addParam("target_id", String.valueOf(post.getId()))
                .addParam("userid", String.valueOf(userId))
                .addParam("cause_type", String.valueOf(reason)).tag(context).build().execute(new ResultCallback2() {

            @Override
            public void onError(Call call, Exception e, int id) {
                System.out.println("---------------e" + e);
                if (!NetworkUtils.isNetworkAvailable(context)) {
                }
            }

            @Override
            public void onResponse(Object response, int id) {
                parseReportResult((String) response, id);
            }

            public void parseReportResult(String response, int id) {
                // Code 0 and code 50 each show their own success message, and any other code shows
                // the failure message.
                int result = ResponseParser.parseResultCode(response, context);
                if (result == 0) {
                    AppUtils.showToast(context, R.string.report_success);
                } else if (result == 50) {
                    AppUtils.showToast(context, R.string.report_successful_verification);
                } else {
                    AppUtils.showToast(context, R.string.operation_failure);
                }
            }


        });
    }

    /**
     * Sends a signed delete request that includes the current time in milliseconds. Result 0
     * removes the post at the captured position and redraws the whole list. A network error or any
     * other code shows the "删除失败" toast.
     */
    private void deletePost(final CircleDetailPostInfo info, final int position) {
        int userId = appUser.getUserId();
        long time = System.currentTimeMillis();
        HttpClient.post().url(ApiUrls.DELETE_POST_URL).addParam("userid", String.valueOf(userId))
                .addParam("works_id", String.valueOf(info.getId()))
                .addParam("time", String.valueOf(time)).sign(true,
                "delete_works_status").tag(context).build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                parseDeleteResult((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                System.out.println("---------------e" + e);
                AppUtils.showToastText(context, "删除失败");
                if (!NetworkUtils.isNetworkAvailable(context)) {
                }
            }

            public void parseDeleteResult(String response, int id) {
                int result = ResponseParser
                        .parseResultCode(response, context);
                if (result == 0) {
                    posts.remove(position);
                    CircleDetailAdapter3.this.notifyDataSetChanged();
                } else {
                    AppUtils.showToastText(context, "删除失败");
                }
            }
        });
    }

    /**
     * Computes the pixel width the tag row may use. Without a shown circle name it is the screen
     * less 48dp; with one it also loses the name's length times the tag text size. For example,
     * screenWidth 1080, a 4-character name with text size 36, and a density where 48dp is 144px
     * give 1080 − 144 − 144 = 792.
     */
    private void layoutTags(PostViewHolder holder, CircleDetailPostInfo info) {
        int width = screenWidth;
        int tagTextSize = holder.tagGroup.getTagTextSize();
        if (info.getCircle_name() == null
                || StringUtils.isBlank(info.getCircle_name())
                || info.getThid() == 0 || !showCircleName) {
            width = screenWidth - DensityUtils.dipToPx(context, 48);
        } else {
            int count = info.getCircle_name().length();
            width = (screenWidth - count * tagTextSize - DensityUtils
                    .dipToPx(context, 16 * 3));
        }
        // This guard also keeps layoutTagGroup from dividing by a zero tag count.
        if (info.getWorks_tag() != null && info.getWorks_tag().size() != 0) {
            layoutTagGroup(width, info.getWorks_tag(), holder);
        }
    }

    /**
     * Splits the width evenly across the tags and turns each share into a character limit: ((width
     * − spacing) / tagCount − 2 × padding) / textSize, all in integer division. Width 792, spacing
     * 24, 3 tags, padding 12 and text size 36 give (256 − 24) / 36 = 6 characters per tag. Callers
     * must pass a non-empty list, and the group's text size must be non-zero.
     */
    public void layoutTagGroup(int width, ArrayList<TagInfo> worksTags,
                               PostViewHolder holder) {
        int tagCount = worksTags.size();
        int tagTextSize = holder.tagGroup.getTagTextSize();
        int tagPadding = holder.tagGroup.getHorizontalSpacing();
        int tagHPadding = holder.tagGroup.getHorizontalPadding();
        int count = ((width - tagPadding) / tagCount - tagHPadding * 2)
                / tagTextSize;
        List<String> tagsNames = TagNameUtil.getTruncatedTagNames(worksTags,
                count);
        holder.tagGroup.setTags(tagsNames);
    }

    /**
     * Turns a dimension resource into pixels through AppUtils.
     */
    private int resolveDimen(int resId) {
        return AppUtils.getDimensionPx(context, resId);
    }

    /**
     * Praise and unpraise use the same request; the direction comes from the post's local isPraise
     * when a success arrives, not from the response.
     */
    private void togglePraise(final CircleDetailPostInfo post, final TextView praiseView) {
        // When not logged in, checkLogin handles the prompt and no request is sent.
        if (!appUser.isUserLogged()) {
            AppUtils.checkLogin(context);
        } else {
            int userId = appUser.getUserId();
            HttpClient.post().url(ApiUrls.PRAISE_POST_URL)
                    .addParam("userid", String.valueOf(userId))
                    .addParam("tid", String.valueOf(post.getId()))
                    .tag(context).sign(true, null)
                    .build().execute(new ResultCallback2() {

                @Override
                public void onError(Call call, Exception e, int id) {
                    // The failure toast shows only while the network is available, so offline
                    // failures are silent.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        AppUtils.showToast(context, R.string.request_failed);
                    }
                }

                @Override
                public void onResponse(Object response, int id) {
                    parsePraiseResult((String) response, id);
                }

                public void parsePraiseResult(String response, int id) {
                    Logger.debug(CircleDetailAdapter3.class.getSimpleName(),
                            response);
                    int result = ResponseParser.parseResultCode(response,
                            context);
                    // Any non-zero result code leaves the post and the view unchanged.
                    if (result == 0) {
                        // A praise also records the praise and its time through AppConstants, and
                        // the count rises by one, e.g. 41 becomes 42; an unpraise lowers it by
                        // one.
                        if (post.getIsPraise() == notPraisedValue) {
                            AppConstants.recordPraise(context);
                            AppConstants.recordPraiseTime(context);
                            int praiseCount = post.getPraise() + 1;
                            // Only a view still tagged with this post is redrawn; the model is
                            // updated either way, so the next bind shows the new count.
                            if (praiseView.getTag() == post) {
                                praiseView.setSelected(true);
                                praiseView.setText(String.valueOf(praiseCount));
                            }
                            post.setPraise(praiseCount);
                            post.setIsPraise(praisedValue);
                        } else {
                            int praiseCount = post.getPraise() - 1;
                            if (praiseView.getTag() == post) {
                                praiseView.setSelected(false);
                                praiseView.setText(String.valueOf(praiseCount));
                            }
                            post.setPraise(praiseCount);
                            post.setIsPraise(notPraisedValue);
                        }
                        // Runs after any successful result, for either direction, with the raw
                        // response.
                        new JsonUtils().showScoreReward(response, context);
                    }
                }
            });
        }
    }


    /**
     * Installs the click that opens the viewer at the picture index. The buildThumbUrls list goes
     * in as the source list, the per-cell list as the thumbnail list, and the cell views as the
     * origin image list.
     */
    private void showImageViewer(
            final int position,
            final List<String> thumbImageUrls,
            ImageView imageView, final List<String> originImageUrls, final List<ImageView> views
    ) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferee.apply(com.transferee.transfer.TransferConfig.build()
                        .setImageLoader(
                                com.transferee.loader.UniversalImageLoader.with(appUser))
                        .setNowThumbnailIndex(
                                position)
                        .setSourceImageList(thumbImageUrls)
                        .setThumbnailImageList(originImageUrls)
                        .setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
                        .setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
                        .setOriginImageList(views)
                        .setProgressIndicator(
                                new com.transferee.style.progress.ProgressPieIndicator())
                        .setIndexIndicator(
                                new com.transferee.style.index.NumberIndexIndicator())
                        .setStartIndex(position)
                        .setJustLoadHitImage(
                                false)
                        .create()
                ).show();
            }
        });
    }

    /**
     * Wraps one view in a new single-element list.
     */
    @android.support.annotation.NonNull
    protected List<ImageView> collectViews(ImageView imageView) {
        List<ImageView> result = new ArrayList<>();
        result.add(imageView);
        return result;
    }

    /**
     * 拉伸或缩小图片尺寸
     */
    public List<String> scaleImages(List<String> origUrl, int width,
                                    int height) {
        double originWidth = width;
        double originHeight = height;
        double destWidth = originWidth;
        double destHeight = originHeight;
        List<String> modifyUrl = new ArrayList<String>();
        for (int i = 0; i < origUrl.size(); i++) {
            String imageUrl = origUrl.get(i);
            // Destination size starts as the passed width and height, which are the same for every
            // URL in the list. It is recomputed only when a side exceeds 16384 or the area exceeds
            // 4096 × 4096 (16777216). The ratio is area / 4096². For example, 1000 × 20000 gives
            // an area of 20,000,000 and a ratio of about 1.19, so destHeight is about 16777 and
            // destWidth about 839.
            if (height > 16384 || width > 16384 || (height * width > 16777216)) {
                double ratio = (height * width) / 4096.0 / 4096.0;
                destHeight = height / ratio;
                destWidth = width / ratio;
            }
            // After any reduction, a side still above 4096 picks clampedUrl, otherwise scaledUrl.
            // For example, 5000 × 1000 is under the area limit and keeps its size, and 5000 > 4096
            // picks clampedUrl.
            if (destHeight > 4096 || destWidth > 4096) {
                imageUrl = ImageUrlUtils.clampedUrl(imageUrl, (int) destWidth,
                        (int) destHeight);
            } else {
                imageUrl = ImageUrlUtils.scaledUrl(imageUrl, (int) destWidth,
                        (int) destHeight);
            }
            modifyUrl.add(imageUrl);
        }
        return modifyUrl;
    }

    /**
     * Builds each picture's per-cell URL from head plus thumb, using the same size limits as
     * scaleImages and one cell size for every picture. For example, a 360 × 480 cell is under
     * every limit, so each URL goes to scaledUrl with 360 and 480.
     */
    public List<String> buildImageUrls(String worksPicHead,
                                       List<WorkPic> them, int width, int height) {
        double originWidth = width;
        double originHeight = height;
        double destWidth = originWidth;
        double destHeight = originHeight;
        List<String> imgs = new ArrayList<String>();
        for (int i = 0; i < them.size(); i++) {
            String imageUrl = worksPicHead + them.get(i).getThumb();
            if (height > 16384 || width > 16384 || (height * width > 16777216)) {
                double ratio = (height * width) / 4096.0 / 4096.0;
                destHeight = height / ratio;
                destWidth = width / ratio;
            }
            if (destHeight > 4096 || destWidth > 4096) {
                imageUrl = ImageUrlUtils.clampedUrl(imageUrl, (int) destWidth,
                        (int) destHeight);
            } else {
                imageUrl = ImageUrlUtils.scaledUrl(imageUrl, (int) destWidth,
                        (int) destHeight);
            }
            imgs.add(imageUrl);
        }
        return imgs;
    }

}
