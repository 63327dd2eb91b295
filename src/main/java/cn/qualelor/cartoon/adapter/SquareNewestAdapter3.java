/*
 * Binds a list of square works into feed rows and handles the actions on each row: opening the
 * author page, praising, sharing, and deleting the user's own works. Praises and deletions update
 * the view at once, before their requests finish. Two position-keyed maps remember local praise
 * state across view recycling. When a work is deleted, shiftPositions moves the map keys after it
 * down by one, and a failed praise removes the entries it added. Every refresh through
 * notifyDataSetChanged also re-reads the logged-in user id, which decides whether a row offers
 * deletion.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.bean.SquareDSWork;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.PraiseRequest;
import cn.qualelor.cartoon.request.ReportRequest2;
import cn.qualelor.cartoon.request.WorksFavorTask;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.ScrollGridView;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SquareNewestAdapter3 extends BaseAdapter {
    
    private Activity activity;
    private List<SquareDSWork> works;
    private PromptDialog deleteDialog;
    /**
     * Loaded once from the report_comment string array and passed to the report selection dialog.
     */
    private String[] reportReasons;
    private String sourceTag;
    
    /**
     * Compared with each work's userid to show the delete button. It stays 0 until
     * notifyDataSetChanged first runs.
     */
    private int currentUserId = 0;
    /**
     * Keyed by adapter position, not by work id. A position listed here shows the server praise
     * count plus one, so a recycled row still shows the local praise. Entries are shifted when a
     * work is deleted here and dropped when the praise request fails.
     */
    private Map<Integer, Boolean> praisedPositions = new HashMap<Integer, Boolean>();
    /**
     * Positions whose heart icon has already switched to the praised drawable and played the scale
     * animation. A position listed here shows the praised icon even when the server flag is still
     * 0. Its keys are shifted and rolled back together with praisedPositions.
     */
    private Map<Integer, Boolean> animatedPositions = new HashMap<Integer, Boolean>();
    /**
     * Every row shows this same avatar URL; until setHeaderUrl is called, an empty string is
     * parsed.
     */
    private String headerUrl = "";
    private ShareDialog shareDialog;
    
    public SquareNewestAdapter3(Activity activity, List<SquareDSWork> works, String sourceTag) {
        this.activity = activity;
        this.works = works;
        this.sourceTag = sourceTag;
        reportReasons = activity.getResources().getStringArray(R.array.report_comment);
        // Built once and reused for every delete: each click on a delete button installs a new
        // listener bound to that row's position before showing the dialog.
        deleteDialog = new PromptDialog(activity, true);
        deleteDialog.setCancelText(R.string.no);
        deleteDialog.setConfirmText(R.string.yes);
        deleteDialog.setPromptText(R.string.del_square_confirm);
    }
    
    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return works.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NewestViewHolder holder = null;
        // A new row inflates the layout and caches its child views in a holder tagged on the view;
        // a recycled row takes that holder back. Because rows are recycled, every listener is
        // installed again on each bind, so the position it captures matches the row's current
        // work.
        if (null == convertView) {
            holder = new NewestViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.square_newst_list_item, null);
            holder.contentImg = (ImageView) convertView.findViewById(R.id.square_newst_item_contentimg);
            holder.headerImg = (ImageView) convertView.findViewById(R.id.square_newst_item_headerimg);
            holder.deleteImg = (ImageView) convertView.findViewById(R.id.square_newst_item_deleteimg);
            holder.praiseImg = (ImageView) convertView.findViewById(R.id.square_newst_item_praise_img);
            holder.authorText = (TextView) convertView.findViewById(R.id.square_newst_item_author);
            holder.timeText = (TextView) convertView.findViewById(R.id.square_newst_item_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.square_newst_item_content);
            holder.praiseNumText = (TextView) convertView.findViewById(R.id.square_newst_item_praise_num);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_praise);
            holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_share);
            holder.picGrid = (ScrollGridView) convertView.findViewById(R.id.square_newst_item_grid);
            holder.danmuNumText = (TextView) convertView.findViewById(R.id.danmu_num);
            holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_content_inter);
            holder.commentNumText = (TextView) convertView.findViewById(R.id.square_newst_item_comment_num);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.square_newst_item_comment);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.square_newst_item_ll);
            holder.shareCheck = (CheckedTextView) convertView.findViewById(R.id.square_newst_item_share_check);
            convertView.setTag(holder);
        }else{
            holder = (NewestViewHolder) convertView.getTag();
        }
        
        // 分享数量
        holder.headerImg.setImageURI(Uri.parse(headerUrl));
        // Raised locally by one after a successful share, and the row is then redrawn.
        holder.shareCheck.setText(String.valueOf(works.get(position).getShare_count()));
        
        holder.headerImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PersonalNewHomeActivity.class);
                intent.putExtra("targetid", works.get(position).getUserid());
                AppUtils.startActivity(activity,
                        PersonalNewHomeActivity.class, intent);
            }
        });
        
        int comment_num = works.get(position).getComment_num();
        // Goes through formatCount, so counts above 9999 show in units of 10000.
        holder.commentNumText.setText(formatCount(comment_num));
        
        // Visibility is reset in both branches because a recycled row may still carry the previous
        // work's state.
        if(works.get(position).getContent() == null || works.get(position).getContent().isEmpty()){
            holder.contentText.setVisibility(View.GONE);
        }else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(works.get(position).getContent());
        }

        
        // A work with exactly one page shows a single image built from its server's base URL and
        // thumb path. Any other page count hides that image and shows the pictures in a grid, with
        // a new WorkPicGridAdapter created on every bind.
        if (works.get(position).getPage_count() == 1) {
            holder.contentImg.setVisibility(View.VISIBLE);
            holder.picGrid.setVisibility(View.GONE);
            holder.contentImg.setImageURI(Uri.parse(ApiUrls.getImageServer(works.get(position).getSrc_server_id()) + works.get(position).getThumb()));
        } else {
            holder.contentImg.setVisibility(View.GONE);
            holder.picGrid.setVisibility(View.VISIBLE);
            ArrayList<WorkPic> pics = works.get(position).getWork_pic();
            WorkPicGridAdapter adapter = new WorkPicGridAdapter(activity, pics, true);
            holder.picGrid.setAdapter(adapter);
        }
        
        // 作者名字
        holder.authorText.setText(works.get(position).getAuthor());
        // 时间
        Long time = Long.parseLong(works.get(position).getTime());
        // The work's time string is parsed as seconds and multiplied by 1000 to give milliseconds
        // for friendlyTime. Long.parseLong throws NumberFormatException if the string is not a
        // decimal number.
        holder.timeText.setText(StringUtils.friendlyTime(time * 1000));
        
        // The praise string from the server is parsed as an int. For example, "41" shows "42" for
        // a position in praisedPositions and "41" otherwise.
        if (praisedPositions.containsKey(position)) {
            // 设置点赞数
            holder.praiseNumText.setText(String.valueOf(Integer.parseInt(works.get(position).getPraise()) + 1));
        } else {
            // 设置点赞数
            holder.praiseNumText.setText(works.get(position).getPraise());
        }
        
        // The praised drawable shows when the server marks the work as praised or when this
        // adapter already animated a local praise at this position.
        if(works.get(position).getPraised()==1 || animatedPositions.containsKey(position)){
            holder.praiseImg.setBackgroundResource(R.drawable.icon_square_normal_praise);
        }else {
            holder.praiseImg.setBackgroundResource(R.drawable.icon_square_heart);
        }
        
        
        
        final AppContext appContext = AppUtils.getAppContext(activity);
        // Only the logged-in user's own works get the delete icon and its click handler; deletion
        // also requires the user to still be logged in when clicked.
        if(works.get(position).getUserid() == currentUserId){
            holder.deleteImg.setImageResource(R.drawable.iv_delete);
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (appContext.isUserLogged()) {
                        deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

                            @Override
                            public void confirm(PromptDialog dialog) {
                                // The work is read at confirm time and found again by identity
                                // when the result arrives. The list may have changed meanwhile, so
                                // the old position could point at another work.
                                final SquareDSWork work = works.get(position);
                                WorksFavorTask ad = new WorksFavorTask(activity, appContext.getUserId(), work.getId());
                                ad.setCallback(new RequestTask.ResultCallback2() {

                                    @Override
                                    public void onResult(Object t, Map<String, Object> requestData,
                                            Map<String, File> files) {
                                        int removedIndex = works.indexOf(work);
                                        // A work that is no longer in the list is skipped.
                                        // Otherwise the position maps are shifted so that entries
                                        // after the removed row stay attached to the same works.
                                        if (removedIndex >= 0) {
                                            works.remove(removedIndex);
                                            shiftPositions(praisedPositions, removedIndex);
                                            shiftPositions(animatedPositions, removedIndex);
                                        }
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onResponse(RequestError error, Map<String, Object> requestData,
                                            Map<String, File> files) {
                                        
                                    }

                                    @Override
                                    public void onError(ApiException e, Map<String, Object> requestData,
                                            Map<String, File> files) {

                                    }

                                    @Override
                                    public void onFinished() {
                                        
                                    }
                                    
                                });
                                ad.start();
                            }

                            @Override
                            public void cancel(PromptDialog dialog) {

                            }

                            @Override
                            public void dismiss(PromptDialog dialog) {

                            }

                            @Override
                            public void createDialog(PromptDialog dialog) {

                            }

                        });
                        deleteDialog.show();
                    }
                }
            });
        }else {
            // Rows of other users get the report icon but stay hidden; the listener below asks for
            // a login, then sends the chosen reason index with the work id in a report request.
            holder.deleteImg.setImageResource(R.drawable.iv_square_jubao);
            holder.deleteImg.setVisibility(View.GONE);
            holder.deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.checkLogin(activity)) {
                        PromptSelectTextDialog dialog = new PromptSelectTextDialog(activity, -1, reportReasons,
                                new PromptSelectTextDialog.OnPromptSelectDialogListener() {

                                    @Override
                                    public void back(){}

                                    @Override
                                    public void autoChangeSelected(int reasonIndex) {
                                        ReportRequest2 rr = new ReportRequest2(activity, appContext.getUserId(), works.get(position).getId(), reasonIndex);
                                        rr.start();
                                    }
                                });
                        dialog.setTitleTxt(R.string.report_title);
                        dialog.show();
                    }
                }
            });
        }
        
        
        holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (AppUtils.checkLogin(activity)) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.square_newst_item_praise_img);
                    // Both flags are computed before the maps change. They tell onError whether
                    // this click added the entries. A click on a row that already had entries
                    // leaves them in place if the request fails.
                    final boolean newlyPraised = works.get(position).getPraised()==0 && !praisedPositions.containsKey(position);
                    final boolean newlyAnimated = works.get(position).getPraised()==0 && !animatedPositions.containsKey(position);
                    // Only a work the server has not marked as praised gets the count raised by
                    // one and the position recorded. A praise request is sent in both cases.
                    if(works.get(position).getPraised()==0){
                        TextView view = (TextView) v.findViewById(R.id.square_newst_item_praise_num);
                        // The count on screen is updated at once; later binds show the same value
                        // because the position is now in praisedPositions.
                        view.setText(String.valueOf(Integer.parseInt(works.get(position).getPraise())+1));
                        //第一次点赞数量加一
                        praisedPositions.put(position,true);
                        /**
                         * 第一次点赞加动画
                         */
                        if (!animatedPositions.containsKey(position)) {
                            // The animation plays only the first time a position is praised
                            // locally. It scales the heart from 0.8 to 1.2 around its centre for
                            // 500 ms, and because fillAfter is false the icon returns to its
                            // normal size.
                            animatedPositions.put(position,true);
                            ScaleAnimation anim = new ScaleAnimation(0.8f, 1.2f, 0.8f, 1.2f,
                                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            anim.setDuration(500);
                            anim.setFillAfter(false);
                            imageView.startAnimation(anim);
                            imageView.setBackgroundResource(R.drawable.icon_square_normal_praise);
                        }else{
                            imageView.setBackgroundResource(R.drawable.icon_square_normal_praise);
                        }
                    }else{
                        imageView.setBackgroundResource(R.drawable.icon_square_normal_praise);
                    }
                    
                    PraiseRequest pr = new PraiseRequest(activity, appContext.getUserId(), works.get(position).getId());
                    pr.setFrom("FragmentSquareNewest");
                    pr.setCallback(new RequestTask.ResultCallback2() {

                        @Override
                        public void onResult(Object t, Map<String, Object> requestData, Map<String, File> files) {

                            // A non-null response may carry a task tip, which is shown to the
                            // user.
                            ApiResponse response = (ApiResponse) t;
                            if (response != null) {
                                if(response.getTaskTip() != null){
                                    AppUtils.showTaskTip(response.getTaskTip(), activity);
                                }
                            }
                        }

                        @Override
                        public void onResponse(RequestError error, Map<String, Object> requestData,
                                Map<String, File> files) {

                        }

                        @Override
                        public void onError(ApiException e, Map<String, Object> requestData, Map<String, File> files) {
                            // A failed praise removes only the entries this click added, then
                            // rebinds so the count and icon fall back to the server values.
                            if (newlyPraised) {
                                praisedPositions.remove(position);
                            }
                            if (newlyAnimated) {
                                animatedPositions.remove(position);
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFinished() {

                        }

                    });
                    pr.start();
                }
                
            }
        });
        
        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Builds share content from the work and its image server base URL, then opens the
                // shared dialog.
                final SquareDSWork work = works.get(position);
                String baseUrl = ApiUrls.getImageServer(works.get(position).getSrc_server_id());
                shareWork(work,baseUrl);
            }
        });
        
        return convertView;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        final AppContext appContext = AppUtils.getAppContext(activity);
        if(appContext == null){
            currentUserId = 0;
        }else {
            currentUserId = appContext.getUserId();
        }
    }
    
    /**
     * 分享动漫
     * 
     * @param bean
     *            动漫信息
     */
    private void shareWork(final SquareDSWork bean, String baseUrl) {
        ShareContent shareContent = ShareContentFactory.create(bean, activity, baseUrl);
        // The share dialog is created once. Later calls replace the listener and the share
        // content.
        if (shareDialog == null) {
            // Created once and kept; each later call replaces the share listener and the content
            // before showing it again.
            shareDialog = new ShareDialog(activity, new ShareAction(activity));
        }
            shareDialog.setOnShareListener(new UMShareListener() {

                @Override
                public void onStart(SHARE_MEDIA shareMedia) {

                }

                @Override
                public void onResult(SHARE_MEDIA shareMedia) {
                    // A completed share raises the work's share count locally and redraws the
                    // list, then reports the platform to the server.
                    AppUtils.showToast(activity, "分享成功");
                    bean.setShare_count(bean.getShare_count()+1);
                    notifyDataSetChanged();
                    recordShare(shareMedia,bean);
                }

                @Override
                public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
                    AppUtils.showToast(activity, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA shareMedia) {
                    AppUtils.showToast(activity, "取消分享");
                }
            });
        shareDialog.setUmengContent(shareContent);
        shareDialog.show();
    }
    
    /**
     * 记录分享次数
     * 
     * @param shareMedia
     */
    private void recordShare(SHARE_MEDIA shareMedia,SquareDSWork bean) {
        // Sends a POST to the record-share URL with the work's author id, the work id and the
        // share platform. On success the list is only redrawn.
        HttpRequest2 request = new HttpRequest2(activity, null, new HttpRequest2.SuccessCallback() {

            @Override
            public void onSuccess(Object t) {
                notifyDataSetChanged();
            }
        });
        request.setUrl(ApiUrls.RECORD_SHARE);
        request.setPost(true);
        request.addParam("userid", Integer.valueOf(bean.getUserid()));
        request.addParam("works_id", Integer.valueOf(bean.getId()));
        request.addParam("platform", shareMedia);
        request.send();
    }
    
    class NewestViewHolder {
        ImageView contentImg;
        ImageView headerImg;
        ImageView deleteImg;
        ImageView praiseImg;
        TextView authorText;
        TextView timeText;
        TextView contentText;
        TextView praiseNumText;
        TextView danmuNumText;
        RelativeLayout praiseLayout;
        RelativeLayout shareLayout;
        ScrollGridView picGrid;
        RelativeLayout contentLayout;
        TextView commentNumText;
        LinearLayout itemLayout;
        CheckedTextView shareCheck;      //分享数
        RelativeLayout commentLayout;
    }
    
    /**
     * Counts up to 9999 are shown as they are. Larger counts are divided by 10000, rounded half-up
     * to one decimal and suffixed with 万. For example, 12345 gives 1.2345, which rounds to "1.2万",
     * and 10000 gives "1.0万".
     */
    private String formatCount(int source) {
        String result = "";
        if (source > 9999) {
            String str = String.valueOf(source / 10000.0f);
            result = String.valueOf(new BigDecimal(str).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
        } else {
            result = String.valueOf(source);
        }
        return result;
    }
    
    /**
     * Renumbers position keys after a row is removed. Keys below the removed index keep their
     * value, keys above it move down by one, and the removed key itself is dropped. For example,
     * removing index 2 from keys {1, 2, 4} leaves {1, 3}.
     */
    private void shiftPositions(Map<Integer, Boolean> map, int removed) {
        Map<Integer, Boolean> shifted = new HashMap<Integer, Boolean>();
        for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
            int key = entry.getKey();
            if (key < removed) {
                shifted.put(key, entry.getValue());
            } else if (key > removed) {
                shifted.put(key - 1, entry.getValue());
            }
        }
        map.clear();
        map.putAll(shifted);
    }
    
}
