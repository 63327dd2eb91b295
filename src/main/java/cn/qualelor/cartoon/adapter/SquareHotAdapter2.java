/*
 * Binds a list of square works into grid-style rows. Each row shows the author avatar and name, a
 * source label, optional text, capped share, comment and praise counts, a page count, and a
 * thumbnail whose height keeps the work's own aspect ratio. The thumbnail width is fixed once from
 * the screen width in the constructor, and getView reuses views through a tagged holder.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SquareHotAdapter2 extends BaseAdapter {
    
    private Context context;
    private String sourceName;

    /**
     * Replaced by the list passed to the constructor, so the adapter reads the caller's list
     * directly and a change to it shows after notifyDataSetChanged.
     */
    private ArrayList<SquareThemeWork> works = new ArrayList<SquareThemeWork>();

    /** 屏幕宽度 **/
    private float screenWidth = 0;
    /** 每项图片的宽度 **/
    private int itemWidth = 0;
    
    /**
     * Read on every bind for the "来自:" label; if it was never set, string concatenation renders
     * the null field as "null".
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public SquareHotAdapter2(Context context, ArrayList<SquareThemeWork> works) {
        this.context = context;
        this.works = works;

        screenWidth = ScreenUtils.getScreenWidth(context);
        // Half of the screen width left after 30 dp is taken off, giving two columns. For example,
        // on a 1080 px screen where 30 dp is 90 px, itemWidth is (1080 - 90) / 2 = 495.
        itemWidth = (int) ((screenWidth - DensityUtils.dip2px(context, 30.0F)) / 2);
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
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        HotViewHolder holder = null;
        // A new row inflates the layout once and caches its child views in a holder stored as the
        // tag; a recycled row takes the holder back from that tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.infos_list, null);
            holder = new HotViewHolder();
            holder.newsList = (LinearLayout) convertView.findViewById(R.id.news_list);
            holder.pic = (SimpleDraweeView) convertView.findViewById(R.id.news_pic);
            holder.header = (SimpleDraweeView) convertView.findViewById(R.id.square_hot_item_headerimg);
            holder.author = (TextView) convertView.findViewById(R.id.square_hot_item_author);
            holder.content = (TextView) convertView.findViewById(R.id.square_hot_item_content);
            holder.danmu = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_danmu);
            holder.praise = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_praise);
            holder.comment = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_comment);
            holder.from = (TextView) convertView.findViewById(R.id.square_hot_item_from);
            holder.pages = (TextView) convertView.findViewById(R.id.tv_square_works_pages);
            convertView.setTag(holder);
        } else {
            holder = (HotViewHolder) convertView.getTag();
        }
        Uri uri = Uri.parse(works.get(position).getHead());
        holder.header.setImageURI(uri);
        holder.author.setText(works.get(position).getAuthor());
        holder.from.setText("来自:" + sourceName);
        
        // Visibility is set in both branches because a recycled row may still carry the state left
        // by the previous work.
        if(works.get(position).getContent() == null || works.get(position).getContent().isEmpty()){
            holder.content.setVisibility(View.GONE);
        }else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(works.get(position).getContent());
        }
        
        // Values from 999 upward show as "999+", so 998 shows "998" and 999 shows "999+"; the
        // danmu view displays the share count.
        if(works.get(position).getShare_count() < 999){
            holder.danmu.setText(String.valueOf(works.get(position).getShare_count()));
        }else {
            holder.danmu.setText("999+");
        }
        
        if(works.get(position).getComment_num() < 999){
            holder.comment.setText(String.valueOf(works.get(position).getComment_num()));
        }else {
            holder.comment.setText("999+");
        }
        
        if(works.get(position).getPraise() < 999){
            holder.praise.setText(String.valueOf(works.get(position).getPraise()));
        }else {
            holder.praise.setText("999+");
        }

        holder.pages.setText(String.valueOf(works.get(position).getPage_count()));

        float rate = works.get(position).getW();
        // The height scales the work's h by the same factor that maps its w to itemWidth. For
        // example, w = 600, h = 800 and itemWidth = 495 give temp 0.825 and a height of 660 px.
        float temp = itemWidth / rate;
        float itemHeight = works.get(position).getH() * temp;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, (int) itemHeight);
        holder.pic.setLayoutParams(params);
        holder.pic.setScaleType(ImageView.ScaleType.FIT_XY);
        // The thumbnail URL is the image server for the work's server id followed by its thumb
        // path, passed through insertPathSuffix with "_s".
        Uri uri1 = Uri.parse(CartoonHelper.insertPathSuffix(
                ApiUrls.getImageServer(works.get(position).getSrc_server_id())
                + works.get(position).getThumb(), "_s"));
        holder.pic.setImageURI(uri1);

        return convertView;
    }

    class HotViewHolder {
        SimpleDraweeView pic;
        SimpleDraweeView header;
        TextView content;
        TextView author;
        TextView from;
        CheckedTextView danmu;
        CheckedTextView praise;
        CheckedTextView comment;
        LinearLayout newsList;
        TextView pages;
    }

}
