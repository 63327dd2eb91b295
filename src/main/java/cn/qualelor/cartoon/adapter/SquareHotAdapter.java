/*
 * Turns a list of SquareHotInfo records into RecyclerView cards. onCreateViewHolder inflates the
 * card layout and SquareViewHolder looks up its child views once; onBindViewHolder then fills them
 * from the record at the bound position. Each card shows an avatar, author, optional text, a
 * source line, three counters shortened by formatCount, a page count, and a thumbnail. The
 * thumbnail's width is a column width fixed in the constructor, and its height keeps the record's
 * aspect ratio. Taps on the card body go to the OnItemClickListener registered through
 * setOnItemClickListener, if one is set.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareHotInfo;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.ui.square.SquareDetialActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SquareHotAdapter extends RecyclerView.Adapter {

    private String source;
    /**
     * Rows are read from this list by index. The constructor points it at the caller's list, so
     * getItemCount and binding reflect whatever that list holds at the time.
     */
    private List<SquareHotInfo> items = new ArrayList<SquareHotInfo>();
    private Context context;
    /**
     * Holds the value returned by ScreenUtils.getScreenWidth; it is only used to compute
     * itemWidth.
     */
    private float imageRatio = 0.0f;
    /**
     * Width in pixels given to every thumbnail and used to scale its height; it is computed once
     * in the constructor and never updated.
     */
    private int itemWidth = 0;
    private OnItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns SquareViewHolder instances.
        bindSquareViewHolder((SquareViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSquareViewHolder(viewGroup, i);
    }

    public SquareHotAdapter(Context context, List<SquareHotInfo> items) {
        this.context = context;
        this.items = items;
        this.imageRatio = ScreenUtils.getScreenWidth(context);
        // Two columns share what is left after 30 dp of margins: for a 1080 px width and a dip2px
        // result of 90, itemWidth is (1080 - 90) / 2 = 495.
        itemWidth = (int) ((imageRatio - DensityUtils.dip2px(context, 30.0F))/2f);
    }

    public SquareViewHolder createSquareViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_square_work, null);
        return new SquareViewHolder(view);
    }

    public void bindSquareViewHolder(final SquareViewHolder holder, final int i) {
        Uri uri = Uri.parse(items.get(i).getHead());
        holder.headerImage.setImageURI(uri);
        holder.authorText.setText(items.get(i).getAuthor());
        // Null or empty text hides the view. The else branch sets VISIBLE again because a recycled
        // holder may still be hidden from an earlier record.
        if (TextUtils.isEmpty(items.get(i).getContent()))
            holder.contentText.setVisibility(View.GONE);
        else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(items.get(i).getContent());
        }

        String fromStr = context.getResources().getString(R.string.square_work_item_from);
        // The source line is the localized prefix string followed directly by the record's title.
        holder.fromText.setText(fromStr + items.get(i).getTitle());

        // The share count goes into the view held as danmuCheck. All three counters use
        // formatCount, so values above 9999 are shown in units of ten thousand.
        holder.danmuCheck.setText(formatCount(items.get(i).getShare_count()));
        holder.commentCheck.setText(formatCount(items.get(i).getComment_num()));
        holder.praiseCheck.setText(formatCount(items.get(i).getPraise()));

        // A page count of 12 is shown as 12P.
        holder.pageCountText.setText(items.get(i).getPage_count() + "P");
        holder.newsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SquareDetialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", items.get(i).getRank_id());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        float w = items.get(i).getWidth();
        float h = items.get(i).getHeight();
        // itemWidth / w divides an int by a float, so the ratio is not truncated: a 1000 x 1500
        // record at itemWidth 495 gets newH = 1500 * 0.495 = 742.5, which the cast below turns
        // into 742.
        float newH = h * (itemWidth / w);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, (int) newH);
        holder.newsPic.setLayoutParams(layoutParams);

        // The thumbnail address is the server prefix for the record's src_server_id concatenated
        // with its thumbnail path, then passed through insertPathSuffix with "_s" before being
        // loaded.
        String url = ApiUrls.getServerUrl(items.get(i).getSrc_server_id()) + items.get(i).getThubm();
        url = CartoonHelper.insertPathSuffix(url, "_s");
        Uri userUri = Uri.parse(url);
        holder.newsPic.setImageURI(userUri);

        // Reports the position captured when the card was bound, not one looked up at tap time.
        holder.newsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, i);
                }
            }
        });
    }

    /**
     * 格式化数量显示
     */
    private String formatCount(int count) {
        // Values up to 9999 are printed as is. Larger ones are divided by 10000, rounded half up
        // to one decimal and given the 万 suffix: 12345 gives 1.2345, then 1.2万, and 99960 gives
        // 9.996, then 10.0万.
        String countResult = "";
        if (count > 9999) {
            String wShow = String.valueOf(count / 10000f);
            wShow = String.valueOf(new BigDecimal(wShow).setScale(1, BigDecimal.ROUND_HALF_UP)
                    .floatValue());
            countResult = wShow + "万";
        } else {
            countResult = String.valueOf(count);
        }
        return countResult;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a record across inserts or removals.
        return position;
    }

    /**
     * Holds the card's child views, found once when the holder is created, so binding does not
     * search the layout again.
     */
    class SquareViewHolder extends RecyclerView.ViewHolder {
        // staggered item 容器
        RelativeLayout rootLayout;
        LinearLayout newsList;
        // 内容图
        ImageView newsPic;
        // 头像
        ImageView headerImage;
        // 昵称
        TextView authorText;
        // 内容
        TextView contentText;
        // 来源
        TextView fromText;
        // 分享按钮
        CheckedTextView danmuCheck;
        // 点赞按钮
        CheckedTextView praiseCheck;
        // 评论按钮
        CheckedTextView commentCheck;
        // 漫画页码
        TextView pageCountText;

        public SquareViewHolder(View view) {
            super(view);

            newsList = (LinearLayout) view.findViewById(R.id.news_list);

            // 内容图
            newsPic = (ImageView) view.findViewById(R.id.news_pic);
            // 头像
            headerImage = (ImageView) view.findViewById(R.id.square_hot_item_headerimg);
            // 昵称
            authorText = (TextView) view.findViewById(R.id.square_hot_item_author);
            // 内容
            contentText = (TextView) view.findViewById(R.id.square_hot_item_content);
            // 来源
            fromText = (TextView) view.findViewById(R.id.square_hot_item_from);
            // 分享按钮
            danmuCheck = (CheckedTextView) view.findViewById(R.id.square_hot_item_danmu);
            // 点赞按钮
            praiseCheck = (CheckedTextView) view.findViewById(R.id.square_hot_item_praise);
            // 评论按钮
            commentCheck = (CheckedTextView) view.findViewById(R.id.square_hot_item_comment);

            // 页码
            pageCountText = (TextView) view.findViewById(R.id.tv_square_works_pages);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implemented by the host to receive body taps with the tapped view and the adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
