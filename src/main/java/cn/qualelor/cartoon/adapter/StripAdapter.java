/*
 * Lists StripManInfo entries in a RecyclerView with one footer row after them that shows paging
 * progress. Callers load entries through setData or appendData and report paging through
 * setLoadState, and each call refreshes the whole list. Binding fills a row's author, cover,
 * label, chapter and comment count. It also wires taps that log an event through trackClick and
 * then, when loginGuard.tryProceed agrees, open author, detail, comment or category-search
 * screens, or hand cover and chapter taps to the StripClickListener. Cover height follows the
 * screen width read once in the constructor.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.StripManInfo;
import cn.qualelor.cartoon.qcbean.StripManLable;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_EMPTY = 2;
    /**
     * Footer state read in onBindViewHolder; 0, 1 and 2 each pick a hint text and progress
     * visibility, and it is changed through setLoadState.
     */
    private int loadState = 0;
    /**
     * The adapter's own list; setData and appendData copy entries into it rather than keeping the
     * caller's list.
     */
    private List<StripManInfo> strips = null;
    private LayoutInflater inflater;
    private Display display;
    private Context context;
    /**
     * Every tap that opens a screen or calls the listener first asks this guard, which the
     * constructor sets to a 2000 ms interval.
     */
    private PublishCooldown loginGuard;

    public interface StripClickListener{
        void onItemClick(StripManInfo stripManInfo,int position);
        /**
         * cdnPath receives the adapter's cdnUrl, the same prefix the cover image was loaded with.
         */
        void onCoverClick(StripManInfo stripManInfo,String cdnPath);
    }

    public void setStripClickListener(StripClickListener listener){
        this.listener=listener;
    }

    private StripClickListener listener;
    /**
     * Joined directly in front of each thumb path to form the cover URI, so it must be set before
     * rows with thumbs are bound.
     */
    private String cdnUrl;
    /**
     * Filled once from the display in the constructor and read for every new cover's height.
     */
    private DisplayMetrics metrics;
    public void setCdnUrl(String cdnUrl){
        this.cdnUrl=cdnUrl;
    }
    /**
     * Kept in fields so getItemViewType and onCreateViewHolder compare against the same values.
     */
    private int itemViewType = TYPE_ITEM;
    private int footerViewType = TYPE_FOOTER;
    /**
     * Shared by every trackClick call and cleared each time, so each event carries exactly one
     * key.
     */
    HashMap<String, String> statParams = new HashMap<>();

    public StripAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        strips = new ArrayList<>();
        display = AppUtils.getDisplay(context);
        metrics=new DisplayMetrics();
        display.getMetrics(metrics);
        this.context=context;
        loginGuard = new PublishCooldown();
        loginGuard.setIntervalMillis(2000L);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == itemViewType) {
            View view = inflater.inflate(R.layout.item_recycler_layout, parent, false);
            holder = new StripViewHolder(view);
            //头图高度按屏幕宽度的 251/375 计算
            RelativeLayout.LayoutParams headerImage = (RelativeLayout.LayoutParams) ((StripViewHolder)holder).cover.getLayoutParams();
            int width=metrics.widthPixels;
            // With a 1080 px wide screen this gives 1080*251/375 = 722 after integer division.
            int height=(width*251)/375;
            headerImage.height=height;
            ((StripViewHolder)holder).cover.setLayoutParams(headerImage);
        } else if (viewType == footerViewType) {
            View view = inflater.inflate(R.layout.refresh_footer, parent, false);
            holder = new FooterViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // getItemCount is already 0 in this case, so no row should reach here without entries.
        if(strips.size() == 0){
            return ;
        }
        if (holder instanceof StripViewHolder) {

            // Position indexes strips directly; this is valid because the footer is always the
            // last row and only item holders take this branch.
            final StripManInfo strip = strips.get(position);
            ((StripViewHolder)holder).title.setText(strip.getAuthor());

            if(!StringUtils.isEmpty(strip.getThumb_rank())){
                // The tag keeps the thumb path last loaded into this recycled cover, so an
                // unchanged path skips reloading, while the "" stored for the fallback never
                // equals a real path and forces a load.
                if(!(strip.getThumb_rank().equals(((StripViewHolder)holder).cover.getTag()))){
                    Uri uri=Uri.parse(cdnUrl+strip.getThumb_rank());
                    ((StripViewHolder)holder).cover.setImageURI(uri);
                    ((StripViewHolder)holder).cover.setTag(strip.getThumb_rank());
                }
            }else{
                // A res scheme URI with the drawable id as its path points the cover view at the
                // bundled default cover.
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.icon_cover_home01))
                        .build();
                if(uri!=null){
                    ((StripViewHolder)holder).cover.setImageURI(uri);
                    ((StripViewHolder)holder).cover.setTag("");
                }
            }
            if(strip.getClass_label()!=null){
                ((StripViewHolder) holder).labelView.setText(""+strip.getClass_label().getClass_name());
                // The label background must be a GradientDrawable; its fill follows the name just
                // set, e.g. a "悬疑" label gets color_xuanyi.
                GradientDrawable myGrad = (GradientDrawable)((StripViewHolder) holder).labelView.getBackground();
                myGrad.setColor(getTagColor(""+((StripViewHolder) holder).labelView.getText()));
            }

            ((StripViewHolder)holder).updateName.setText(strip.getTitle());
            ((StripViewHolder)holder).updatePre.setText(strip.getUpdate_chapter_name());
            
            // Counts up to 99999 are shown as plain digits.
            String comment_count = "" + strip.getComment_num();
            // Above 99999 the count is shown in 万 (ten thousands); with an integer count, 123456
            // becomes "12万".
            if(strip.getComment_num()>99999){
                comment_count = ""+strip.getComment_num()/10000 + "万";
            }
            // This check runs after the 万 case and overwrites it, so 150000000 becomes "1亿"
            // (hundred millions).
            if(strip.getComment_num()>99999999){
                comment_count = ""+strip.getComment_num()/100000000 + "亿";
            }
            ((StripViewHolder)holder).commentNum.setText(comment_count);
            holder.itemView.setTag(position);
            ((StripViewHolder) holder).title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(3, "条漫首页_模块_条漫作者");
                    // An author id of 0 makes the tap only log its event; when offline, a toast is
                    // shown instead of opening the profile.
                    if (strip.getAuthor_userid() != 0) {
                        if (!AppUtils.getAppContext(context).isNetworkConnected()) {
                            AppUtils.showToast(context,"网络连接失败，请检查网络设置");
                        } else {
                            if(loginGuard.tryProceed(context)){
                                Intent intent = new Intent(context,PersonalNewHomeActivity.class);
                                intent.putExtra("targetid", strip.getAuthor_userid());
                                AppUtils.startActivity(context, PersonalNewHomeActivity.class, intent);
                            }
                        }
                    }
                }
            });
            ((StripViewHolder) holder).titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(2, "条漫首页_模块_条漫名称");
                    if(loginGuard.tryProceed(context)){
                        // The detail screen receives both bookid and thid from the entry.
                        Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
                        intent.putExtra("bookid", strip.getBookid());
                        intent.putExtra("thid", strip.getThid());
                        AppUtils.startActivity(context, TiaomanNewDetailActivity.class, intent);
                    }
                }
            });
            ((StripViewHolder) holder).cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(4, "条漫首页_模块_条漫图片");
                    if(loginGuard.tryProceed(context)){
                        // The listener is called directly, so setStripClickListener must run
                        // before any cover or chapter tap.
                        listener.onCoverClick(strip,cdnUrl);
                    }
                }
            });
            ((StripViewHolder) holder).updatePre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(5, "条漫首页_模块_条漫章节");
                    if(loginGuard.tryProceed(context)){
                        // A chapter tap goes to the same onCoverClick callback as a cover tap.
                        listener.onCoverClick(strip,cdnUrl);
                    }
                }
            });
            ((StripViewHolder) holder).commentNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(6, "条漫首页_模块_条漫评论");
                    if(loginGuard.tryProceed(context)) {
                        Intent intent = new Intent(context, TiaomanCommentActivity.class);
                        intent.putExtra("bookid", strip.getBookid());
                        intent.putExtra("bookname", strip.getTitle());
                        // getCar_number is sent as the chapter id; chapter_name is added only when
                        // the entry has one.
                        intent.putExtra("chapterid", strip.getCar_number());
                        intent.putExtra("isFromChapter", true);
                        if (strip.getUpdate_chapter_name() != null)
                            intent.putExtra("chapter_name", strip.getUpdate_chapter_name());
                        intent.putExtra("chapter_comment_num", strip.getComment_num());
                        intent.putExtra("thumb", strip.getThumb_rank());
                        intent.putExtra("cdn", cdnUrl);
                        AppUtils.startActivity(context, TiaomanCommentActivity.class, intent);
                    }
                }
            });
            ((StripViewHolder) holder).commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the same event code and extras as the comment-count tap, so both
                    // views open the same comment screen.
                    trackClick(6, "条漫首页_模块_条漫评论");
                    if(loginGuard.tryProceed(context)) {
                        Intent intent = new Intent(context, TiaomanCommentActivity.class);
                        intent.putExtra("bookid", strip.getBookid());
                        intent.putExtra("bookname", strip.getTitle());
                        intent.putExtra("chapterid", strip.getCar_number());
                        intent.putExtra("isFromChapter", true);
                        if (strip.getUpdate_chapter_name() != null)
                            intent.putExtra("chapter_name", strip.getUpdate_chapter_name());
                        intent.putExtra("chapter_comment_num", strip.getComment_num());
                        intent.putExtra("thumb", strip.getThumb_rank());
                        intent.putExtra("cdn",cdnUrl);
                        AppUtils.startActivity(context, TiaomanCommentActivity.class, intent);
                    }
                }
            });
            ((StripViewHolder) holder).labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(1,"条漫首页_模块_条漫标签");
                    if(loginGuard.tryProceed(context)){
                        StripManLable label = strip.getClass_label();
                        // A missing label ends the tap here, after the guard has already let it
                        // through.
                        if (label == null) {
                            return;
                        }
                        // type and from are filled in, but startCategorySearch forwards only
                        // keyword, clicked, label and category.
                        SearchResult.SearchParams params = new SearchResult.SearchParams();
                        params.category = label.getClass_id();
                        params.keyword = label.getClass_name();
                        params.type = SearchBar.MODE_TAG;
                        params.from = 1;
                        // The cast requires the adapter to be built with a FragmentActivity
                        // context for label taps to work.
                        startCategorySearch((FragmentActivity) context, params, false);
                    }


                }
            });
        }else if(holder instanceof FooterViewHolder){

            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            switch (loadState) {
                case 0: // 默认
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.hintView.setText("上拉加载更多...");
                    break;
                case 1: // 正在加载
                    footerHolder.progressBar.setVisibility(View.VISIBLE);
                    footerHolder.hintView.setText("正在加载更多数据...");
                    break;
                case 2: // 加载完成
                    footerHolder.progressBar.setVisibility(View.GONE);
                    footerHolder.hintView.setText("已全部加载");
                    break;
                // Any other state leaves a recycled footer as it was last drawn, since the bar and
                // the text are set only in the cases above.
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With entries present the count is size+1, so with 3 entries position 3 is the footer and
        // positions 0 to 2 are items.
        if(getItemCount()==1){
            return itemViewType;
        }else if(position+1 == getItemCount()){
            return footerViewType;
        }else{
            return itemViewType;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing at all, not even the footer.
        if(strips.size()==0){
            return 0;
        }
        return strips.size()+1;
    }

    public void setData(List<StripManInfo> strips){
        // Clearing first and then copying means later changes to the caller's list do not reach
        // the adapter.
        this.strips.clear();
        this.strips.addAll(strips);
        notifyDataSetChanged();
    }

    public void appendData(List<StripManInfo> strips){
        // Appended entries go before the footer, which stays in the last position.
        this.strips.addAll(strips);
        notifyDataSetChanged();
    }

    public void setLoadState(int state) {
        this.loadState = state;
        // A full refresh rebinds the footer so that the text for the new state is shown.
        notifyDataSetChanged();
    }

    /**
     * Looks up every view a strip row binds; the cover's height is set after construction, in
     * onCreateViewHolder.
     */
    public class StripViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public LinearLayout stripLayout;
        public TextView updateName;
        public TextView updatePre;
        public SimpleDraweeView cover;
        public RelativeLayout blankLayout;
        public ImageView commentIcon;
        public CheckedTextView commentNum;
        public TextView labelView;
        public RelativeLayout titleLayout;

        public StripViewHolder(View itemView) {
            super(itemView);
            title=(TextView)itemView.findViewById(R.id.item_tv);
            stripLayout = (LinearLayout) itemView.findViewById(R.id.item_strip);
            updateName = (TextView) itemView.findViewById(R.id.update_name);
            updatePre = (TextView) itemView.findViewById(R.id.update_pre);
            commentNum = (CheckedTextView) itemView.findViewById(R.id.comment_num);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.cover_img);
            blankLayout = (RelativeLayout) itemView.findViewById(R.id.blank_layout);
            commentIcon = (ImageView) itemView.findViewById(R.id.comment_img);
            labelView = (TextView)itemView.findViewById(R.id.lable1);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_title_name);
        }
    }

    /**
     * Holds the progress bar and hint text that onBindViewHolder toggles by loadState.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
         private TextView hintView;
         private ProgressBar progressBar;

        public FooterViewHolder(View itemView) {
            super(itemView);
            hintView = (TextView) itemView
                    .findViewById(R.id.pull_to_load_footer_hint_textview);
            progressBar = (ProgressBar) itemView
                    .findViewById(R.id.pull_to_load_footer_progressbar);
        }
    }

    //条漫标签颜色
    public int getTagColor(String tagName){
        // 0 is returned for any name not listed, and as a color int it is fully transparent;
        // several names share a color, e.g. 古风, 校园, 生活 and 完结 all use color_shenghuo.
        int tagColor = 0;
        switch (tagName){
            case "古风":
                tagColor = context.getResources().getColor(R.color.color_shenghuo);
                break;
            case "都市":
                tagColor = context.getResources().getColor(R.color.color_kehuan);
                break;
            case "悬疑":
                tagColor = context.getResources().getColor(R.color.color_xuanyi);
                break;
            case "恐怖":
                tagColor = context.getResources().getColor(R.color.color_danmei);
                break;
            case "热血":
                tagColor = context.getResources().getColor(R.color.color_xuanyi);
                break;
            case "同人":
                tagColor = context.getResources().getColor(R.color.color_danmei);
                break;
            case "校园":
                tagColor = context.getResources().getColor(R.color.color_shenghuo);
                break;
            case "生活":
                tagColor = context.getResources().getColor(R.color.color_shenghuo);
                break;
            case "玄幻":
                tagColor = context.getResources().getColor(R.color.color_gaoxiao);
                break;
            case "恋爱":
                tagColor = context.getResources().getColor(R.color.color_shaonv);
                break;
            case "励志":
                tagColor = context.getResources().getColor(R.color.color_kehuan);
                break;
            case "百合":
                tagColor = context.getResources().getColor(R.color.color_mohuan);
                break;
            case "竞技":
                tagColor = context.getResources().getColor(R.color.color_dongzuo);
                break;
            case "魔幻":
                tagColor = context.getResources().getColor(R.color.color_mohuan);
                break;
            case "科幻":
                tagColor = context.getResources().getColor(R.color.color_kehuan);
                break;
            case "动作":
                tagColor = context.getResources().getColor(R.color.color_dongzuo);
                break;
            case "搞笑":
                tagColor = context.getResources().getColor(R.color.color_gaoxiao);
                break;
            case "完结":
                tagColor = context.getResources().getColor(R.color.color_shenghuo);
                break;
            case "少女":
                tagColor = context.getResources().getColor(R.color.color_shaonv);
                break;
            case "耽美":
                tagColor = context.getResources().getColor(R.color.color_danmei);
                break;
            case "少年":
                tagColor = context.getResources().getColor(R.color.color_shaonian);
                break;
        }
        return tagColor;
    }
    //dp转换pixel
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 and 15 dp give
        // 22.5 + 0.5 = 23 px.
        return (int) (scale * dp + 0.5f);
    }

    /**
     * 分类搜索
     */
    private void startCategorySearch(FragmentActivity context, SearchResult.SearchParams params,
                                     boolean finishCurrent) {
        // Only keyword, clicked, label and category reach the search screen, under the keys text,
        // click, label and category.
        Intent intent = new Intent(context, CategorySearchActivity.class);
        intent.putExtra("text", params.keyword);
        intent.putExtra("click", params.clicked);
        intent.putExtra("label", params.label);
        intent.putExtra("category", params.category);
        AppUtils.startActivity(context, CategorySearchActivity.class, intent, finishCurrent);
    }

    private void trackClick(int param, String value){
        AppUtils.getAppContext(context);
        statParams.clear();
        statParams.put("条漫首页_模块", value);
        // param identifies the tapped view (1 label, 2 name, 3 author, 4 cover, 5 chapter, 6
        // comments) and value names it; the two event names and 116 are passed unchanged.
        EventTracker.trackEvent(context, statParams, "event_homepage_verticalcomic_pv", "event_homepage_verticalcomic_uv", 116, param);
    }

    private boolean isRefreshDue(int code, Long lastAccessTime, int accessEntry, String accessParam) {

        Long lastPageRefreshTime = AppUtils.getAppContext(context).getApiClient().getLastRefreshTime(code, accessEntry, accessParam);
        // A refresh is due when none is recorded (0) or when the last one fell on a different day
        // than lastAccessTime; both Longs are unboxed, so neither may be null.
        return lastPageRefreshTime.longValue() == 0L || !StringUtils.isSameDay(lastPageRefreshTime.longValue(), lastAccessTime.longValue());
    }
}
