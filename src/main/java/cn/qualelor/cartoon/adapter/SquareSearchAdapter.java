/*
 * Shows circle search results in a RecyclerView. Each row has the circle's avatar, name,
 * introduction, and member and post counts, and opens the circle detail screen when tapped. The
 * avatar URL is imageBase with the item's head path appended, so setImageBase has to be called
 * before rows are bound for the URL to be complete. onCreateViewHolder and onBindViewHolder
 * delegate to the public inflateHolder and bindHolder.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.SquareSearchResultBean.SquareSearchResultItemBean;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 搜索结果
 * 
 * @ClassName SquareSearchAdapter
 */
public class SquareSearchAdapter extends
        RecyclerView.Adapter<SquareSearchAdapter.SearchViewHolder> {

    private String imageBase;
    /**
     * Used directly as the data source: getItemCount and bindHolder both read this list.
     */
    private ArrayList<SquareSearchResultItemBean> circles;
    private Context context;

    public SquareSearchAdapter(Context context, ArrayList<SquareSearchResultItemBean> circles) {
        this.context = context;
        this.circles = circles;
    }

    public void setImageBase(String imageBase) {
        this.imageBase = imageBase;
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public SearchViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the row gets the parent's layout
        // params while RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.square_result_item, parent, false);
        return new SearchViewHolder(view);
    }

    public void bindHolder(SearchViewHolder holder, int position) {
        // The item is captured as final so the click listener opens the circle that was bound to
        // this holder.
        final SquareSearchResultItemBean item = circles.get(position);
        String imageUrl = imageBase + item.getHead();
        holder.header.setImageURI(Uri.parse(imageUrl));
        holder.name.setText(item.getName());
        holder.description.setText(item.getIntroduction());
        // Member and post counts share one label; for example, 12 members and 30 posts show "成员 12
        // 帖子 30".
        holder.counts.setText("成员 " + item.getMember_num() + "  帖子 " + item.getArticle_num());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SquareCircleDetailActivity.class);
                // The circle id is passed under the "circleId" extra, the key the detail screen
                // reads.
                intent.putExtra("circleId", item.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView header; // 头像
        private TextView name; // 圈子名字
        private TextView description; // 圈子介绍
        private TextView counts; // 总共多少成员和帖子数
        private RelativeLayout itemLayout;

        /**
         * Looks up the row's child views once when the holder is created, so each bind only sets
         * their contents.
         */
        public SearchViewHolder(View view) {
            super(view);

            header = (SimpleDraweeView) view.findViewById(R.id.img_header);
            name = (TextView) view.findViewById(R.id.tv_circle_name);
            description = (TextView) view.findViewById(R.id.tv_circle_des);
            counts = (TextView) view.findViewById(R.id.tv_circle_chengyuan);
            itemLayout = (RelativeLayout) view.findViewById(R.id.rl_search_result);
        }
    }

}
