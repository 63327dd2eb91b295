/*
 * Feeds a RecyclerView with circle posts, one row per CircleDetailPostInfo in the posts list.
 * setPosts, addPost and appendPosts replace or extend that list and then redraw every row.
 * bindPost fills each row's author, medal, follow, content, tag and picture-grid views, and wires
 * its clicks to activities, the praise request, the follow task and the full-screen picture
 * viewer. Network replies write back into the same post objects, so the next bind shows them. A
 * tag on the praise view, and a position and author check in the follow callback, keep late
 * replies from changing a row that has been reused for another post.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.CirclePostManageDialog;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.presenter.FadeOutHelper;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.ui.helper.TagNameUtil;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.ZpCircleRetrieveActivity;
import cn.qualelor.cartoon.util2.MedalClickListener;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.widget.EllipsizeTextView;
import cn.qualelor.cartoon.widget.MultiImageView;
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

/**
 * Implements FlyListener so the FadeOutHelper built in each constructor with this adapter as its
 * listener can report back through onFinish.
 */
public class CircleDetailAdapter2 extends RecyclerView.Adapter implements FlyListener {

    private Context context;
    /**
     * Backing list for every row. The second constructor, setPosts and appendPosts (when empty)
     * keep the caller's list itself rather than a copy, so later changes to it show after the next
     * notify.
     */
    private ArrayList<CircleDetailPostInfo> posts;
    /**
     * Passed unchanged to the tag search screen when a tag is tapped. setMasterFlag can change it
     * after construction.
     */
    private int masterFlag;
    private CirclePostManageDialog manageDialog;
    private ConfirmDialog deleteDialog;
    /**
     * Overwritten by buildThumbUrls for each picture in turn, so after a call it holds the height
     * computed for the last picture.
     */
    private int thumbHeight;// 九宫图片高度
    private int unpraisedValue = 0;// 未点赞
    private int praisedValue = 1;// 已点赞
    private AppContext appContext;
    /**
     * When false, the comment button still opens the post detail, but without the keyboard or
     * is_fix_comment extras.
     */
    private boolean commentEnabled = true;
    /**
     * Only the value 1 changes binding, by drawing the divider line one pixel tall in the author
     * text colour.
     */
    private int layoutMode = 0;
    private boolean visible = true;
    /**
     * Read once at construction, so a login or logout afterwards is not seen by the own-post check
     * in bindPost.
     */
    private int currentUserId;
    /**
     * Handed to StringUtils.formatCount when a comment or praise count is not zero. The pattern
     * keeps one digit after the point.
     */
    private DecimalFormat countFormat;
    /**
     * Built by initImageOptions and shared by every picture-grid load and by the loader the
     * full-screen viewer uses.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    /**
     * Display width in pixels at construction. Every thumbnail height and every tag-width sum
     * starts from it.
     */
    private final int screenWidth;
    //是否显示专区名称,如果不显示名称，主题标签列表优先加宽
    private boolean showCircleName = false;
    /**
     * When false, bindPost ends by making the follow button invisible, overriding the visibility
     * chosen earlier in the same bind.
     */
    private boolean showConcernButton = true;
    private String[] reportOptions;
    /**
     * Built with this adapter as its listener. followPost asks it to hide a row's follow button by
     * position.
     */
    private FadeOutHelper fadeOutHelper;
    private OnPostDataListener dataListener;
    private OnLoadListener loadListener;
    private com.transferee.transfer.Transferee transferee;
    /**
     * Filled from the row's TagGroup each time bindTagsAdaptive runs, and only read inside that
     * call.
     */
    private int tagTextSize;
    private int horizontalSpacing;
    private int horizontalPadding;
    /**
     * Width budget in pixels that bindTagsAdaptive compares the summed tag width against.
     */
    int tagAreaWidth;
    private boolean flagEnabled;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns PostViewHolder rows.
        bindPost((PostViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same circle_detail_item row.
        return createPostHolder(parent, viewType);
    }

    /**
     * Starts with an empty list of its own, so getItemCount is zero until posts are set, added or
     * appended. The delete dialog, report options and image options are prepared once here.
     */
    public CircleDetailAdapter2(Context context, int masterFlag) {
        this.context = context;
        posts = new ArrayList<CircleDetailPostInfo>();
        this.masterFlag = masterFlag;
        appContext = AppContext.getInstance();
        if (countFormat == null)
            countFormat = new DecimalFormat("#.0");
        currentUserId = appContext.getUserId();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        deleteDialog = new ConfirmDialog(this.context, "删除帖子", "确定要删除该帖子吗?");
        reportOptions = this.context.getResources().getStringArray(R.array.report_comment_2);
        initImageOptions();
        fadeOutHelper = new FadeOutHelper(context, this);

    }

    /**
     * Uses the given list directly as the backing list. A null list leaves posts null until
     * setPosts, addPost or appendPosts stores one.
     */
    public CircleDetailAdapter2(Context context, ArrayList<CircleDetailPostInfo> posts, int masterFlag) {
        this.context = context;
        this.posts = posts;
        this.masterFlag = masterFlag;
        appContext = AppContext.getInstance();
        if (countFormat == null)
            countFormat = new DecimalFormat("#.0");
        currentUserId = appContext.getUserId();
        initImageOptions();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        deleteDialog = new ConfirmDialog(this.context, "删除帖子", "确定要删除该帖子吗?");
        reportOptions = this.context.getResources().getStringArray(R.array.report_comment_2);
        fadeOutHelper = new FadeOutHelper(context, this);

    }

    /**
     * Decides whether tapping the comment count asks the detail screen to open the keyboard or to
     * use is_fix_comment.
     */
    public void setCommentEnabled(boolean enabled) {
        commentEnabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four, and ImageScaleType.NONE keeps the source
     * size. EXIF orientation is applied and files are cached on disk. resetViewBeforeLoading
     * clears a reused ImageView before its new picture arrives. The same options then initialise
     * the loader the full-screen viewer uses.
     */
    private void initImageOptions() {
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE).considerExifParams(true).cacheOnDisk(true).resetViewBeforeLoading(true).build();
        com.transferee.loader.UniversalImageLoader.init(context, displayOptions);
    }

    public void setPosts(ArrayList<CircleDetailPostInfo> posts) {
        // A null list is ignored, but every row is still redrawn.
        if (posts != null)
            this.posts = posts;
        notifyDataSetChanged();
    }

    public void addPost(CircleDetailPostInfo post) {
        // Adds the post to the end. A null post is skipped, and the whole list is redrawn either
        // way rather than only the new row.
        if (post != null) {
            if (posts == null)
                posts = new ArrayList<CircleDetailPostInfo>();
            posts.add(post);
        }

        notifyDataSetChanged();
    }

    public void appendPosts(ArrayList<CircleDetailPostInfo> posts) {
        // The given posts go to the end of the current list. If there is no list yet, they become
        // the list itself without being copied.
        if (posts != null) {
            if (this.posts == null)
                this.posts = posts;
            else
                this.posts.addAll(posts);
        }

        notifyDataSetChanged();
    }

    public void setTransferee(com.transferee.transfer.Transferee transferee) {
        // A viewer set here is used as is. Otherwise the first picture tap creates the default
        // one.
        this.transferee = transferee;
    }

    public void setMasterFlag(int masterFlag) {
        this.masterFlag = masterFlag;
    }

    public PostViewHolder createPostHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, as RecyclerView requires
        // for item views.
        View view = LayoutInflater.from(context).inflate(R.layout.circle_detail_item, parent, false);
        return new PostViewHolder(view);
    }

    public void setShowCircleName(boolean isShow) {
        this.showCircleName = isShow;
    }

    public void setShowConcernButton(boolean isShow) {
        this.showConcernButton = isShow;
    }

    /**
     * Rebinds every view of a reused row from the post at position. Listeners created here capture
     * post and position as they were at this bind.
     */
    public void bindPost(final PostViewHolder holder, final int position) {
        final CircleDetailPostInfo post = posts.get(position);
        // 用户头像
        Uri uri = Uri.parse(post.getHead() == null ? "" : post.getHead());
        ((SimpleDraweeView) holder.headerImage).setImageURI(uri);
        // 用户昵称
        holder.authorText.setText(StringUtils.formatText(post.getAuthor()));
        // Mode 1 turns the divider into a one-pixel line in the author text colour. Other modes
        // leave the layout's own line.
        if (layoutMode == 1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.lineView.getLayoutParams();
            lp.height = 1;
            holder.lineView.setLayoutParams(lp);
            holder.lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.detail_author_txt_color));
        }

        // Any exception while looking up the level (for example missing level info) is logged, and
        // binding continues with the level image cleared.
        try {
            //等级图片
            int vip = post.getVIP(post.getLvIfo().getExp_lv_id());
            holder.levelImage.setImageResource(vip);
        } catch (Exception e) {
            e.printStackTrace();
            holder.levelImage.setImageDrawable(null);
        }

        // A certification image switches the nickname to the certification colour. Without one,
        // the image is removed from the layout and the normal colour is set again, which a reused
        // row needs.
        if (!TextUtils.isEmpty(post.getUser_auth_url())) {
            holder.authorImage.setVisibility(View.VISIBLE);
            holder.authorImage.setImageURI(Uri.parse(post.getUser_auth_url()));
            holder.authorText.setTextColor(context.getResources().getColor(R.color.certification_color));
        } else {
            holder.authorImage.setVisibility(View.GONE);
            holder.authorText.setTextColor(context.getResources().getColor(R.color.update_txt_color));
        }

        // The length comes from the text just set, after formatText and trimming, and drives the
        // truncation below.
        String nicheng = holder.authorText.getText().toString().trim();
        int nc_l = 0;
        if (!TextUtils.isEmpty(nicheng)) {
            nc_l = nicheng.length();
        }

        // * 如果有勋章数据,则显示勋章标签
        if (post.getCur_medal_data() != null && !TextUtils.isEmpty(post.getCur_medal_data().getFans_name())) {
            // 勋章标签
            holder.medalLayout.setVisibility(View.VISIBLE);

            holder.circleText.setText(post.getCur_medal_data().getFans_name());
            holder.loveText.setText(post.getCur_medal_data().getCur_title() + "");
            // With a medal the nickname keeps at most 6 characters. For example, a 10-character
            // name becomes its first 6 plus "...".
            if (nc_l > 6 ) {
                String subNc = nicheng.substring(0, 6);
                holder.authorText.setText(subNc + "...");
            }
            holder.medalLayout.setOnClickListener(new MedalClickListener(context, post.getCur_medal_data().getMedal_url()));
        } else {
            holder.medalLayout.setVisibility(View.GONE);
            // Without a medal up to 8 characters are kept. A 9-character name shows its first 8
            // plus "...".
            if (nc_l > 8) {
                String sciceName = nicheng.substring(0, 8);
                holder.authorText.setText(sciceName + "...");
            }
        }

        //是否是活跃用户
        if (post.isActivte()) {
            holder.activeFlag.setVisibility(View.VISIBLE);
        } else {
            holder.activeFlag.setVisibility(View.GONE);
        }
        //来自专区
        if (showCircleName) {
            // A post with no circle name or a thid of 0 hides the label. When showCircleName is
            // false, the label's visibility is not touched here.
            if (post.getCircle_name() == null || StringUtils.isEmpty(post.getCircle_name()) || post.getThid() == 0) {
                holder.fromCircleText.setVisibility(View.GONE);
            } else {
                holder.fromCircleText.setVisibility(View.VISIBLE);
                holder.fromCircleText.setText(post.getCircle_name());
            }
        }
        // Opens the circle by its thid and asks that screen to refresh. The listener is set even
        // when the label is hidden.
        holder.fromCircleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SquareCircleDetailActivity.class);
                intent.putExtra("circleId", post.getThid());
                intent.putExtra("needRefresh", true);
                context.startActivity(intent);
            }
        });

        // On the user's own post the follow button gives way to the view count. On other posts the
        // button shows only while the author is not followed, reset to the unselected "关注" state
        // that a reused row may have changed.
        if (currentUserId == post.getUserid()) {
            holder.concernLayout.setVisibility(View.GONE);
            holder.seeNumLayout.setVisibility(View.VISIBLE);
            holder.seeNumText.setText(String.valueOf(post.getLook_count()));
        } else {
            holder.seeNumLayout.setVisibility(View.GONE);
            if (post.isUserConcern()) {
                holder.concernLayout.setVisibility(View.GONE);
            } else {
                holder.concernLayout.setVisibility(View.VISIBLE);
                holder.concernLayout.setSelected(false);
                holder.concernText.setText("关注");
            }
        }
        // followPost runs only when AppUtils.checkLogin returns true.
        holder.concernLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.checkLogin(context)) {
                    followPost(post.getUserid(), holder, position);
                }
            }
        });
        // 发帖时间
        holder.timeText.setText(DateUtils.formatRelativeSeconds(post.getTime()));


        // A one-element array lets the listener below record truncation, since an anonymous class
        // can only capture final locals. It is created anew on each bind, so a reused row starts
        // untruncated.
        final boolean[] contentEllipsized = {false};
        StringUtils.setEllipsizeText(context, StringUtils.formatText(post.getContent()), holder.contentText, new StringUtils.OnEllipsizeListener() {
            @Override
            public void onEllipsize(boolean isEllipsized) {
                if (isEllipsized) {//被截断时记下本行的状态
                    contentEllipsized[0] = true;
                }
            }
        });

        //说说内容的点击事件，内容被截断时不回调
        holder.contentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null && !contentEllipsized[0]) {
                    clickListener.onPostClick(position, post);
                }
            }
        });
        // 发帖评论数量
        holder.commentCountText.setText(post.getComment_num() == 0 ? "评论" : StringUtils.formatCount(post.getComment_num(), countFormat));
        //发帖点赞数量
        holder.praiseCountText.setText(post.getPraise() == 0 ? "赞" : StringUtils.formatCount(post.getPraise(), countFormat));
        ArrayList<TagInfo> tags;
        // Reads the tags through posts again rather than through post; both refer to the same
        // element. A null or empty list clears tags left over from a reused row.
        if ((tags = posts.get(position).getWorks_tag()) == null || tags.size() == 0) {
            //标签列表为空，清空
            holder.tagGroup.removeAllViews();
        } else {
            bindCircleTags(holder, post);
        }
        //九宫
        final String works_pic_head = post.getWorks_pic_head();
        ArrayList<WorkPic> works_pic;
        // A missing picture list is replaced by an empty one, so the grid is hidden below instead
        // of failing.
        if (post.getWorks_pic() != null) {
            works_pic = post.getWorks_pic();
        } else {
            works_pic = new ArrayList<WorkPic>();
        }
        if (works_pic == null || works_pic.size() == 0) {
            holder.picsView.setVisibility(View.GONE);
        } else {
            holder.picsView.setVisibility(View.VISIBLE);

            // The grid calls loadImg with a cell, its index and the thumbnail size it chose. The
            // large URL for that index is loaded into the cell. Only when the load completes does
            // the cell get its full-screen click, so a failed or cancelled load leaves it without
            // one.
            holder.picsView.setOnLoadTransfereeImgL(new MultiImageView.OnLoadTransfereeImgL() {
                @Override
                public void loadImg(final ImageView view, final int index, final List<WorkPic> urlList, int thumbWidth, int thumbHeight, final List<ImageView> imageList) {
                    final List<String> bigUrls = buildLargeImageUrls(works_pic_head, urlList, thumbWidth, thumbHeight);
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(bigUrls.get(index), view, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View loadingView) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View loadingView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                            List<String> thumUrls = buildThumbUrls(works_pic_head, urlList);
                            setTransfereeClick(index, thumUrls, view, bigUrls, holder.picsView, imageList);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View loadingView) {

                        }
                    });
                }
            });
            holder.picsView.setList(works_pic);
        }
        // 点赞状态
        if (post.getIsPraise() == unpraisedValue)
            holder.praiseCountText.setSelected(false);
        else
            holder.praiseCountText.setSelected(true);
        // 头像点击进入个人主页
        holder.headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(context, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", post.getUserid());
                AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
            }
        });
        // 昵称点击进入个人主页
        holder.authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(context, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", post.getUserid());
                AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
            }
        });

        //标签点击
        holder.tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag, int index) {
                post.getWorks_tag().get(index).getTag_id();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(tag))
                    intent.putExtra("name", post.getWorks_tag().get(index).getTag_name());
                intent.putExtra("Tagid", post.getWorks_tag().get(index).getTag_id() + "");
                intent.putExtra("masterFlag", masterFlag);
                intent.setClass(context,
                        ZpCircleRetrieveActivity.class);
                context.startActivity(intent);
            }
        });

        //点赞
        holder.praiseCountText.setTag(post);
        holder.praiseCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The same view serves as both the state view and the count view.
                praisePost(post, holder.praiseCountText, holder.praiseCountText);
            }

        });
        // 点击进入评论界面
        holder.commentCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With comments enabled, a post without comments asks the detail screen to open
                // the keyboard, and a post with comments sets is_fix_comment. With comments
                // disabled, neither extra is set.
                Intent intent = new Intent(context, CardDetailActivity.class);
                intent.putExtra("work_id", post.getId());
                intent.putExtra("position", position);
                if (commentEnabled) {
                    if (post.getComment_num() == 0) {
                        intent.putExtra("is_show_keyboard", true);
                    } else {
                        intent.putExtra("is_fix_comment", true);
                    }
                }
                context.startActivity(intent);


            }
        });
        // 内容区域点击
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (clickListener != null) {
                    clickListener.onPostClick(position, post);
                }
            }
        });
        if (!showConcernButton) {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used above.
            holder.concernLayout.setVisibility(View.INVISIBLE);
        }
        //itemView自身
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Builds thumbnail URLs for the full-screen viewer, and also records head plus thumb as each
     * WorkPic's url. Each height keeps the picture's aspect at screen width: with a 1080-pixel
     * screen and a 540×720 picture, scale is 2.0 and the height is 1440. GIF paths are added
     * unchanged instead of being resized.
     */
    private List<String> buildThumbUrls(String head, List<WorkPic> urlList) {
        ArrayList<String> thumbUrls = new ArrayList<String>();
        thumbHeight = screenWidth / 2;

        for (int i = 0; i < urlList.size(); i++) {

            String url;
            double scale = (double) screenWidth / urlList.get(i).getW();
            thumbHeight = (int) (urlList.get(i).getH() * scale);
            url = head + urlList.get(i).getThumb();

            if (!me.nereo.multi_image_selector.MediaMimeType.isGifPath(url)) {
                thumbUrls.add(ImageUrlUtils.getThumbUrl(url, screenWidth, thumbHeight));
            } else {
                thumbUrls.add(url);
            }
            urlList.get(i).setUrl(head + urlList.get(i).getThumb());
        }
        return thumbUrls;
    }
    public void setFlagEnabled(boolean flagEnabled){
        this.flagEnabled = flagEnabled;
    }



    @Override
    public void onFinish(int pos) {
        updateConcern(pos);
    }

    /**
     * Every post by the same author is marked followed, not just the one at pos, and then all rows
     * are redrawn.
     */
    private void updateConcern(int pos) {
        int userid = posts.get(pos).getUserid();
        for (int i = 0; i < posts.size(); i++) {
            if (userid == posts.get(i).getUserid()) {
                posts.get(i).setUser_concern(1);

            }
        }

        notifyDataSetChanged();
    }

    public void setOnPostDataListener(OnPostDataListener listener) {
        dataListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public interface OnPostDataListener {
        void onPostData();
    }

    /**
     * Chooses the width the tag row may use. Without a shown circle name it is the screen less
     * 48dp: 1080 pixels at density 3 gives 1080 - 144 = 936. With a name, the name's length times
     * the tag text size is also taken off, so four characters at size 30 leave 1080 - 120 - 144 =
     * 816.
     */
    private void bindCircleTags(PostViewHolder holder, CircleDetailPostInfo post) {

        int maxWidth = 0;

        int textSize = holder.tagGroup.getTagTextSize();

        if (post.getCircle_name() == null || StringUtils.isEmpty(post.getCircle_name()) || post.getThid() == 0
                || !showCircleName) {

            maxWidth = screenWidth - DensityUtils.dp2px(context, 48);
        } else if (post.getCircle_name() != null && !StringUtils.isEmpty(post.getCircle_name()) && post.getThid() != 0
                && showCircleName) {
            int name_w = post.getCircle_name().length();
            int margin = DensityUtils.dp2px(context, 48);

            maxWidth = screenWidth - textSize * name_w - margin;
        }

        // This check also keeps bindTagsInWidth from dividing by a zero tag count.
        if (post.getWorks_tag() != null && post.getWorks_tag().size() != 0) {
            bindTagsInWidth(maxWidth, post.getWorks_tag(), holder);
        }

    }

    /**
     * Splits allWidth evenly between the tags and turns each share into a character count. With
     * 984 pixels, 3 tags, spacing 10, padding 12 and text size 30: (984 - 10) / 3 = 324, minus 24
     * padding is 300, and 300 / 30 allows 10 characters per tag. Integer division rounds each step
     * down. The list must not be empty.
     */
    public void bindTagsInWidth(int allWidth, ArrayList<TagInfo> tagInfos, PostViewHolder holder) {
        int size = tagInfos.size();

        int textSize = holder.tagGroup.getTagTextSize();
        int hSpace = holder.tagGroup.getHorizontalSpacing();
        int hPadding = holder.tagGroup.getHorizontalPadding();

        int tag_width = (allWidth - hSpace) / size;
        int textwidth = tag_width - hPadding * 2;
        int txt_w = textwidth / textSize;

        // getTruncatedTagNames receives the per-tag character budget worked out above.
        List<String> realTag = TagNameUtil.getTruncatedTagNames(tagInfos, txt_w);
        holder.tagGroup.setTags(realTag);

    }

    /**
     * Estimates the full tag row width from character counts, counting any name longer than 6
     * characters as 7. For "abc" and "abcdefgh" with text size 30, spacing 10 and padding 12, that
     * is (90 + 10 + 24) + (210 + 10 + 24) = 368. Below tagAreaWidth the full names are shown,
     * otherwise the short forms. The post records which was chosen and that the sum was done.
     */
    private void bindTagsAdaptive(PostViewHolder holder, List<TagInfo> tagInfos, CircleDetailPostInfo post) {
        // 单个字符占用宽度
        tagTextSize = holder.tagGroup.getTagTextSize();
        // 所有tag的总宽度
        int currentWidth = 0;
        horizontalSpacing = holder.tagGroup.getHorizontalSpacing();
        horizontalPadding = holder.tagGroup.getHorizontalPadding();

        // 计算当前所有tag总宽度
        for (int i = 0; i < tagInfos.size(); i++) {
            String tagText = StringUtils.formatText(tagInfos.get(i).getTag_name());

            if (tagText.length() > 6) {
                // 超过6个字按7个字宽计算
                currentWidth += tagTextSize * 7;
                // 每个tag之间的间隔
                currentWidth += horizontalSpacing;
                // 加上每个tag左右两边的padding宽度
                currentWidth += horizontalPadding * 2;
            } else {
                // 文字宽度
                currentWidth += tagTextSize * (tagText.length());
                // 每个tag之间的间隔
                currentWidth += horizontalSpacing;
                // 加上每个tag左右两边的padding宽度
                currentWidth += horizontalPadding * 2;
            }
        }
        if (currentWidth < tagAreaWidth) {
            List<String> tagTxtList = TagNameUtil.getTagNames(tagInfos);
            holder.tagGroup.setTags(tagTxtList);

            post.setNeedCut(false);

        } else {
            List<String> tagTxtList = TagNameUtil.getShortTagNames(tagInfos);
            holder.tagGroup.setTags(tagTxtList);

            post.setNeedCut(true);
        }
        post.setCalculate(true);
    }

    private int toPx(int dp) {
        // Converts dp to pixels through AppUtils.dip2px with this adapter's context.
        return AppUtils.dip2px(context, dp);
    }

    /**
     * One praise request is sent whatever the current state, and the local state flips only after
     * a reply with code 0. When the user is not logged in, only the login check runs. A request
     * error shows a toast only while a network is available.
     */
    private void praisePost(final CircleDetailPostInfo post, final TextView stateView, final TextView countView) {
        if (!appContext.isUserLogged()) {
            AppUtils.checkLogin(context);
        } else {
            HttpClient.post().url(ApiUrls.POST_PRAISE).addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("tid", String.valueOf(post.getId())).tag(context).sign(true, null).build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object response, int id) {
                    onPraiseResult((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        AppUtils.showToast(context, R.string.request_failed);
                    }
                }

                public void onPraiseResult(String response, int id) {
                    Log.e(CircleDetailAdapter2.class.getSimpleName(), response);
                    if (ResponseParser.getCode(response, context) == 0) {
                        if (post.getIsPraise() == unpraisedValue) {
                            // The AppConstants counters rise only when praising, not when a praise
                            // is taken back.
                            AppConstants.addPraiseCount(context);
                            AppConstants.addActiveCount(context);
                            AppConstants.addTaskCount(context);
                            int count = post.getPraise() + 1;
                            // Shows the plain number, e.g. 12 becomes 13. The formatCount form
                            // used when binding appears again only on the next bind. A view
                            // recycled for another post meanwhile is left alone.
                            if (countView.getTag() == post) {
                                stateView.setSelected(true);
                                countView.setText(String.valueOf(count));
                            }
                            post.setPraise(count);
                            post.setIsPraise(praisedValue);
                        } else {
                            // Taking a praise back subtracts one, so 13 becomes 12, and clears the
                            // selected state.
                            int count = post.getPraise() - 1;
                            if (countView.getTag() == post) {
                                stateView.setSelected(false);
                                countView.setText(String.valueOf(count));
                            }
                            post.setPraise(count);
                            post.setIsPraise(unpraisedValue);
                        }
                        // Runs after both a praise and a taken-back praise, whenever the reply
                        // code is 0.
                        new JsonUtils().showScoreReward(response, context);
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the slot rather than the post.
        return position;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public float toScaledPixels(float unit) {
        // Converts sp to pixels with the display metrics, so the user's font scale is included.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, unit, context
                .getResources().getDisplayMetrics());
    }

    public interface OnPostClickListener {
        void onPostClick(int position, CircleDetailPostInfo post);
    }

    /**
     * Set through setOnPostClickListener. While it is null, taps on the content do nothing.
     */
    private OnPostClickListener clickListener;

    /**
     * Looks up every child view once, when the row is inflated, so bindPost can reuse them on each
     * rebind.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView headerImage;
        TextView authorText, timeText, praiseCountText, commentCountText;
        TagGroup tagGroup;
        MultiImageView picsView;
        LinearLayout labelLayout;
        EllipsizeTextView contentText;
        RelativeLayout contentLayout;
        SimpleDraweeView authorImage;
        ImageView activeFlag;
        private RelativeLayout seeNumLayout;
        private TextView seeNumText;
        private TextView fromCircleText;
        private LinearLayout medalLayout;
        private TextView circleText;
        private TextView loveText;
        private View lineView;
        private TextView concernText;
        private RelativeLayout concernLayout;
        private final ImageView levelImage;

        public PostViewHolder(View view) {
            super(view);

            contentLayout = (RelativeLayout) view.findViewById(R.id.ll_circle_detail_item_content);
            concernLayout = (RelativeLayout) view.findViewById(R.id.rl_concern);
            concernText = (TextView) view.findViewById(R.id.tv_concern);
            levelImage = (ImageView) view.findViewById(R.id.iv_level);
            headerImage = (SimpleDraweeView) view.findViewById(R.id.header);
            authorText = (TextView) view.findViewById(R.id.square_newst_item_author);
            timeText = (TextView) view.findViewById(R.id.square_newst_item_time);
            contentText = (EllipsizeTextView) view.findViewById(R.id.tv_circle_detail_item_des);
            picsView = (MultiImageView) view.findViewById(R.id.multiImagView);
            commentCountText = (TextView) view.findViewById(R.id.tv_comment_num);
            praiseCountText = (TextView) view.findViewById(R.id.tv_praise_num);
            tagGroup = (TagGroup) view.findViewById(R.id.ll_circle_detail_flag);
            labelLayout = (LinearLayout) itemView.findViewById(R.id.rl_circle_detail_item_label);
            authorImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
            activeFlag = (ImageView) itemView.findViewById(R.id.iv_activeFlag);
            fromCircleText = (TextView) itemView.findViewById(R.id.tv_from_circle);
            seeNumLayout = (RelativeLayout) itemView.findViewById(R.id.rl_see_num);
            seeNumText = (TextView) itemView.findViewById(R.id.tv_see_num);
            medalLayout = (LinearLayout) itemView.findViewById(R.id.l_xunzhang);
            circleText = (TextView) itemView.findViewById(R.id.t_circle);
            loveText = (TextView) itemView.findViewById(R.id.t_love);
            lineView = itemView.findViewById(R.id.line);
        }

    }

    public void setOnPostClickListener(OnPostClickListener listener) {
        clickListener = listener;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * Gives a loaded grid cell its tap into the full-screen viewer, starting at itemPos. The large
     * URLs go in as the thumbnail list, the thumbnail URLs as the source list, and the given
     * ImageViews as origin images.
     */
    private void setTransfereeClick(final int itemPos, final List<String> thumbnails, final ImageView view,
                                    final List<String> originalUrlList, final MultiImageView gridView, final List<ImageView> imgList) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default viewer is created on the first tap and kept in the field for later
                // taps.
                if (transferee == null) {
                    transferee = com.transferee.transfer.Transferee.getDefault(context);
                }
                // 点击后以大图浏览九宫图片
                transferee.apply(com.transferee.transfer.TransferConfig.build()
                        .setImageLoader(com.transferee.loader.UniversalImageLoader.with(appContext))
                        .setNowThumbnailIndex(itemPos)
                        .setThumbnailImageList(originalUrlList)
                        .setSourceImageList(thumbnails)
                        .setMissPlaceHolder(R.drawable.icon_circle_default_cover01)
                        .setErrorPlaceHolder(R.drawable.icon_circle_default_cover01)
                        .setOriginImageList(imgList)
                        .setProgressIndicator(new com.transferee.style.progress.ProgressPieIndicator())
                        .setIndexIndicator(new com.transferee.style.index.NumberIndexIndicator())
                        .setStartIndex(itemPos)
                        .setJustLoadHitImage(true)
                        .create()).show();
            }
        });
    }

    /**
     * Starts a ScoreTask for the follow. With no AppContext, nothing is sent. Only a result
     * updates the row; the response, error and finish callbacks leave it as it is.
     */
    private void followPost(int targetUserId, final PostViewHolder holder, final int position) {
        AppContext app = AppUtils.getAppContext(context);
        if (app != null) {
            int userId = app.getUserId();
            ScoreTask task = new ScoreTask(context, userId, targetUserId, 1);
            task.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                    // The model is updated as well as the view, so a rebind of this row keeps the
                    // followed state. A list changed meanwhile no longer holds this author there.
                    if (position >= posts.size() || posts.get(position).getUserid() != targetUserId) {
                        return;
                    }
                    posts.get(position).setUser_concern(1);
                    holder.concernLayout.setSelected(true);
                    holder.concernText.setText("已关注");
                    fadeOutHelper.hideWithPosition(holder.concernLayout, position);
                }

                @Override
                public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
                }

                @Override
                public void onError(ApiException exception, Map<String, Object> params, Map<String, File> files) {
                }

                @Override
                public void onFinished() {
                }
            });
            task.start();
        }
    }


    /**
     * Makes one large-image URL per picture, all sized from the same width and height. Over the
     * limits, both sides are divided by area over 16777216: 8000×4000 gives 32000000 / 16777216 ≈
     * 1.91, so about 4194×2097. A side over 4096 selects a cropped URL, otherwise a resized one.
     */
    public List<String> buildLargeImageUrls(String head, List<WorkPic> urlList, int width, int height) {
        ArrayList<String> largeUrls = new ArrayList<String>();
        String origin;
        double thumbWidth = width;
        double thumbHeight = height;
        for (int i = 0; i < urlList.size(); i++) {
            origin = head + urlList.get(i).getThumb();
            // 超过尺寸上限时按面积比例换算
            if (height > 16384 || width > 16384 || height * width > 16777216) {
                double ceil = height * width / 16777216.0;
                thumbHeight = height / ceil;
                thumbWidth = width / ceil;
            }
            if (thumbHeight > 4096 || thumbWidth > 4096) {
                largeUrls.add(ImageUrlUtils.getCroppedUrl(origin, (int) thumbWidth, (int) thumbHeight));
            } else {
                largeUrls.add(ImageUrlUtils.getResizedUrl(origin, (int) thumbWidth, (int) thumbHeight));
            }
        }
        return largeUrls;
    }


    @android.support.annotation.NonNull
    protected List<ImageView> createImageList(ImageView view, MultiImageView gridView, int position) {
        List<ImageView> list = new ArrayList<>();

        list.add(view);
        return list;
    }


}
