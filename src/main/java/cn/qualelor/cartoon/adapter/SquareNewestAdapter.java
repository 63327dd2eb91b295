/*
 * Fills a ListView with SquareWork cards, reusing rows through a ViewHolder kept in each row
 * view's tag. getView binds one position's avatar, counters, text, single image or image grid,
 * author, time and praise state, and wires that row's tap handlers. Praises made while the adapter
 * lives are tracked in two maps keyed by list position and layered over the server's count and
 * flag. The corner button deletes works whose author id equals currentUserId and reports the rest.
 * currentUserId is read only in notifyDataSetChanged, so it stays 0 until the first notify.
 * Sharing uses one lazily built ShareDialog, and a successful share is posted back through
 * uploadShare.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.PraiseRequest;
import cn.qualelor.cartoon.request.ReportRequest2;
import cn.qualelor.cartoon.request.WorksFavorTask;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.ScrollGridView;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广场-最新card适配器
 */
public class SquareNewestAdapter extends BaseAdapter {

    /**
     * The caller's list is used directly: getCount and getView read it by position, and a
     * confirmed delete removes from it.
     */
    private List<SquareWork> items;
    private Activity activity;

    /**
     * The praise handler treats 0 as logged out. Any other value is compared with each work's user
     * id to choose between delete and report.
     */
    private int currentUserId = 0;

    /**
     * Positions praised during this adapter's lifetime. getView shows the server count plus one
     * for them, so a praise string of 12 is shown as 13.
     */
    private Map<Integer, Boolean> praisedMap = new HashMap<Integer, Boolean>();

    /**
     * Positions whose praise animation has already played. getView also shows the filled heart for
     * them, even while the server flag is still 0.
     */
    private Map<Integer, Boolean> localPraisedMap = new HashMap<Integer, Boolean>();

    private ShareDialog shareDialog;

    /**
     * Report reasons loaded from R.array.report_comment and shown in the report dialog; the chosen
     * index is what gets sent.
     */
    private String[] reportReasons;

    /**
     * One confirmation dialog shared by all rows. Each tap on a row's delete button installs a
     * fresh listener for that row before showing the dialog.
     */
    PromptDialog deleteDialog;

    private String source;

    public SquareNewestAdapter(Activity activity, List<SquareWork> items, String source) {
        this.activity = activity;
        this.items = items;
        this.source = source;
        this.reportReasons = activity.getResources().getStringArray(R.array.report_comment);
        deleteDialog = new PromptDialog(activity, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_square_confirm);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they do not stay with a work across removals.
     */
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        // 删除或举报按钮
        ImageView deleteImage;
        // 头像
        SimpleDraweeView headerImage;
        // 内容图片
        SimpleDraweeView contentImage;
        // 昵称
        TextView authorText;
        // 时间
        TextView timeText;
        // 内容
        TextView contentText;
        // 点赞按钮
        ImageView praiseImage;
        RelativeLayout praiseLayout;
        // 点赞人数
        TextView praiseNumText;
        // 分享布局
        RelativeLayout shareLayout;
        // 分享按钮
        CheckedTextView shareCheck;
        // 多图
        ScrollGridView gridView;
        // 弹幕
        TextView danmuNumText;
        // 点赞、评论、分享区域
        RelativeLayout interLayout;
        // 评论按钮
        TextView commentNumText;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // 取得item上加入的存储comment项的类,一个ViewHolder可看作一个item
        final ViewHolder holder;
        // Views are inflated and looked up only when the list offers no view to reuse. A reused
        // view gets its holder back from the tag, so every view whose state depends on the item is
        // set in both branches of its condition below.
        if (convertView == null) {
            holder = new ViewHolder();
            // 获得一个新的布局,作为新的item
            convertView = LayoutInflater.from(activity).inflate(R.layout.square_newst_list_item, null);
            holder.contentImage = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_contentimg);
            holder.headerImage = (SimpleDraweeView) convertView.findViewById(R.id.square_newst_item_headerimg);
            holder.deleteImage = (ImageView) convertView.findViewById(R.id.square_newst_item_deleteimg);
            holder.praiseImage = (ImageView) convertView.findViewById(R.id.square_newst_item_praise_img);
            holder.authorText = (TextView) convertView.findViewById(R.id.square_newst_item_author);
            holder.timeText = (TextView) convertView.findViewById(R.id.square_newst_item_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.square_newst_item_content);
            holder.praiseNumText = (TextView) convertView.findViewById(R.id.square_newst_item_praise_num);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_praise);
            holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_share);
            holder.gridView = (ScrollGridView) convertView.findViewById(R.id.square_newst_item_grid);
            holder.danmuNumText = (TextView) convertView.findViewById(R.id.danmu_num);
            holder.interLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_content_inter);
            holder.shareCheck = (CheckedTextView) convertView.findViewById(R.id.square_newst_item_share_check);
            holder.commentNumText = (TextView) convertView.findViewById(R.id.square_newst_item_comment_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 处理头像
        Uri uri = Uri.parse(items.get(position).getHead());
        holder.headerImage.setImageURI(uri);
        // 处理分享数量
        holder.shareCheck.setText(items.get(position).getShareCount() + "");
        // 处理评论数量
        holder.commentNumText.setText(formatCount(items.get(position).getCommentCount()));
        // 处理文字内容
        if (items.get(position).getContent() != null && !items.get(position).getContent().isEmpty()) {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(items.get(position).getContent());
        } else
            holder.contentText.setVisibility(View.GONE);

        // 处理图片内容
        if (items.get(position).getType() == 1) {
            // 如果是单图
            holder.contentImage.setVisibility(View.VISIBLE);
            // Type 1 shows one image built from the server prefix plus the thumbnail path. Any
            // other type hides that image and shows the pictures in the grid, with a new
            // WorkPicGridAdapter created on every bind.
            holder.gridView.setVisibility(View.GONE);
            uri = Uri.parse(ApiUrls.getServerUrl(items.get(position).getServerId())
                    + items.get(position).getThumb());
            holder.contentImage.setImageURI(uri);
        } else {
            // 如果是多图
            holder.contentImage.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.VISIBLE);
            ArrayList<WorkPic> picList = items.get(position).getPics();
            // 创建适配器
            WorkPicGridAdapter workAdapter = new WorkPicGridAdapter(
                    activity, picList, true);
            holder.gridView.setAdapter(workAdapter);
        }

        // 处理作者昵称
        holder.authorText.setText(items.get(position).getAuthor());
        // 处理时间
        Long time = Long.parseLong(items.get(position).getTime());
        // The time string must parse as a long, or parseLong throws. It is multiplied by 1000
        // before formatting, so 1500 becomes 1500000.
        holder.timeText.setText(StringUtils.formatTime(time * 1000));

        // The praise string must parse as an int, both here and in the tap handler.
        if (praisedMap.containsKey(position)) {
            // 本回话内已点过赞
            holder.praiseNumText.setText(String.valueOf(Integer.parseInt(items.get(position).getPraise()) + 1));
        } else {
            holder.praiseNumText.setText(items.get(position).getPraise());
        }

        // The heart is filled when the server flag is 1 or a praise was made at this position in
        // this adapter. Otherwise the other icon is set, which also resets a reused row.
        if (items.get(position).getIsPraise() == 1 || localPraisedMap.containsKey(position))
            holder.praiseImage.setBackgroundResource(R.drawable.icon_square_normal_praise);
        else
            holder.praiseImage.setBackgroundResource(R.drawable.icon_square_heart);

        // 处理删除按钮
        final AppContext appContext = AppUtils.getAppContext(activity);
        // Works whose author id equals currentUserId get the delete image and handler; all others
        // get the report image and handler. Because a listener is set in both branches, any
        // listener left on a reused row is replaced.
        if (items.get(position).getUserId() == currentUserId) {
            holder.deleteImage.setImageResource(R.drawable.iv_delete);

            holder.deleteImage.setVisibility(View.GONE);

            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Without a logged-in user the tap does nothing.
                    if (appContext.isUserLogged()) {
                        deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                            @Override
                            public void createDialog(PromptDialog dialog) {

                            }

                            @Override
                            public void confirm(PromptDialog dialog) {
                                // On confirmation a WorksFavorTask is started with the logged-in
                                // user id and this work's id; only its result callback acts.
                                WorksFavorTask task = new WorksFavorTask(activity, appContext.getUserId(), items.get(position).getWorksId());
                                task.setCallback(new RequestTask.ResultCallback2() {
                                    @Override
                                    public void onResult(Object result, Map<String, Object> parmas, Map<String, File> files) {
                                        // 操作成功，移除列表项，并通知数据
                                        items.remove(items.get(position));
                                        // The work is removed by element rather than by index, and
                                        // this notify also refreshes currentUserId. Later rows
                                        // shift up one position, while the praise maps keep their
                                        // old position keys.
                                        SquareNewestAdapter.this.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onResponse(RequestError requestError, Map<String, Object> parmas, Map<String, File> files) {

                                    }

                                    @Override
                                    public void onError(ApiException error, Map<String, Object> parmas, Map<String, File> files) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }

                                });
                                task.start();
                            }

                            @Override
                            public void cancel(PromptDialog dialog) {

                            }

                            @Override
                            public void dismiss(PromptDialog dialog) {

                            }
                        });

                        deleteDialog.show();
                    }
                }
            });

        } else {
            holder.deleteImage.setImageResource(R.drawable.iv_square_jubao);

            holder.deleteImage.setVisibility(View.GONE);

            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.checkLogin(activity)) {
                        PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportReasons, new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                            @Override
                            public void back() {

                            }

                            @Override
                            public void autoChangeSelected(int index) {
                                // Each reason picked in the dialog sends one report carrying the
                                // logged-in user id, this work's id and the picked index into
                                // reportReasons.
                                ReportRequest2 req = new ReportRequest2(activity, appContext.getUserId(), items.get(position).getWorksId(), index);
                                req.start();
                            }

                        });
                        dialog.setTitleTxt(R.string.report_title);
                        dialog.show();
                    }
                }
            });
        }

        // 头像点击事件
        holder.headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 头像点击
                Intent intent = new Intent(activity, PersonalNewHomeActivity.class);
                // The author's user id is passed to the profile screen under the targetid key.
                intent.putExtra("targetid", items.get(position).getUserId());
                AppUtils.startActivity(activity, PersonalNewHomeActivity.class, intent);
            }
        });

        // 点赞按钮事件
        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 0 means no user id was read at the last notifyDataSetChanged; in that
                // case only a message is shown.
                if (currentUserId == 0) {
                    // 未登录提示
                    AppUtils.showMessage(activity, "您未登录，请先登录", 1);
                } else {
                    // v is the praise layout, so the icon and count are found inside it rather
                    // than through the holder.
                    ImageView img = (ImageView) v.findViewById(R.id.square_newst_item_praise_img);

                    // When the server flag is 0, the shown count becomes the server count plus one
                    // and the position is recorded. Repeated taps keep showing that same plus one,
                    // and the request below is sent on every tap either way.
                    if (items.get(position).getIsPraise() == 0) {
                        TextView praiseNumText = (TextView) v.findViewById(R.id.square_newst_item_praise_num);
                        praiseNumText.setText(String.valueOf(Integer.parseInt(items.get(position).getPraise()) + 1));
                        praisedMap.put(position, true);
                        if (!localPraisedMap.containsKey(position)) {
                            // 本页点赞山每个位置只加一次赞动画
                            localPraisedMap.put(position, true);
                            // 加点赞动画
                            ScaleAnimation a = new ScaleAnimation(0.8f, 1.2f, 0.8f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            // The icon scales from 0.8 to 1.2 about its centre over 500 ms. With
                            // fill-after off, it returns to normal size when the animation ends.
                            a.setDuration(500);
                            a.setFillAfter(false);
                            img.startAnimation(a);
                            img.setBackgroundResource(R.drawable.icon_square_normal_praise);
                        } else {
                            img.setBackgroundResource(R.drawable.icon_square_normal_praise);
                        }
                    } else {
                        img.setBackgroundResource(R.drawable.icon_square_normal_praise);
                    }

                    // The praise request carries currentUserId, the work id and a fixed page name.
                    // When the response has data, that data goes to AppUtils.handleResponseData.
                    PraiseRequest request = new PraiseRequest(activity, currentUserId, items.get(position).getWorksId());
                    request.setPageName("FragmentSquareNewest");
                    request.setCallback(new RequestTask.ResultCallback2() {
                        @Override
                        public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                            ApiResponse response = (ApiResponse) result;
                            if (response != null && response.getData() != null) {
                                AppUtils.handleResponseData(response.getData(), activity);
                            }
                        }

                        @Override
                        public void onResponse(RequestError requestError, Map<String, Object> params, Map<String, File> files) {

                        }

                        @Override
                        public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {

                        }

                        @Override
                        public void onFinished() {

                        }
                    });
                    request.start();
                }
            }
        });

        // 分享按钮事件
        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server prefix for the work's server id is passed as the second argument.
                share(items.get(position), ApiUrls.getServerUrl(items.get(position).getServerId()));
            }
        });


        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Each notify re-reads the user id, using 0 when no AppContext is available, so login
        // changes reach the rows only through a notify.
        AppContext appContext = AppUtils.getAppContext(activity);
        if (appContext == null) {
            currentUserId = 0;
        } else {
            currentUserId = appContext.getUserId();
        }
    }

    /**
     * 分享作品
     *
     * @param w          分享的作品信息
     * @param server_id  作品所在服务器地址
     */
    private void share(final SquareWork w, String server_id) {


        ShareContent shareContent = ShareContentFactory.create(w, activity, server_id);


        // The dialog is built once, on the first share; each call sets a listener for this work
        // and replaces the content.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(activity, new ShareAction(activity));
        }
            // Each share installs a new listener bound to this work, so a later success uploads
            // the work that was shared last.
            shareDialog.setOnShareListener(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showToast(activity, "分享成功");
                    // Only a successful share is reported to the server.
                    uploadShare(share_media, w);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showToast(activity, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showToast(activity, "取消分享");
                }
            });

        shareDialog.setUmengContent(shareContent);
        shareDialog.show();
    }

    /**
     * 上传分享
     *
     * @param platform 分享的平台
     * @param w        分享的作品信息
     */
    private void uploadShare(SHARE_MEDIA platform, SquareWork w) {
        HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {

            }
        });
        // The POST to UPLOAD_SHARE is sent without waiting on its outcome; its success callback is
        // empty.
        request.setUrl(ApiUrls.UPLOAD_SHARE);
        request.setPost(true);
        // userid is the work's own user id taken from w, not currentUserId, and platform is the
        // SHARE_MEDIA value itself.
        request.addParam("userid", Integer.valueOf(w.getUserId()));
        request.addParam("works_id", Integer.valueOf(w.getWorksId()));
        request.addParam("platform", platform);
        request.send();
    }

    private String formatCount(int count) {
        String countResult = "";
        if (count > 9999) {
            String wShow = String.valueOf(count / 10000f);
            // Counts over 9999 become tens of thousands, rounded half up to one decimal: 123456
            // gives 12.3456, then 12.3万, and 250000 gives 25.0万. Counts of 9999 and below print as
            // is.
            wShow = String.valueOf(new BigDecimal(wShow).setScale(1, BigDecimal.ROUND_HALF_UP)
                    .floatValue());
            countResult = wShow + "万";
        } else {
            countResult = String.valueOf(count);
        }
        return countResult;
    }
}
