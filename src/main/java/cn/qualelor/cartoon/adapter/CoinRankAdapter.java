/*
 * Binds a list of CoinRankData entries to avatar rows in a RecyclerView, showing each entry's head
 * image and a badge on the first three positions. The RecyclerView callbacks delegate to the
 * public createHolder and bindHolder, which inflate the row and fill it. A tap on an avatar
 * reports the row's position to an optional HeadClickListener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CoinRankData;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CoinRankAdapter extends RecyclerView.Adapter<CoinRankAdapter.HeadViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so getItemCount and bindHolder see any
     * later change the caller makes to that list.
     */
    private List<CoinRankData> coinRanks;
    private Context context;
    private HeadClickListener headClickListener;

    public CoinRankAdapter(Context context, List<CoinRankData> list){
        this.context = context;
        this.coinRanks = list;
    }

    @Override
    public CoinRankAdapter.HeadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(CoinRankAdapter.HeadViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    class HeadViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatar;
        private ImageView levelIcon;

        public HeadViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view){
            avatar = (SimpleDraweeView) view.findViewById(R.id.head_sdv);
            levelIcon = (ImageView) view.findViewById(R.id.head_v_iv);
        }

    }


    public HeadViewHolder createHolder(ViewGroup parent, int viewType){
        // Inflating with a null root means the row's layout width and height are not resolved
        // against the RecyclerView parent; parent and viewType are not used here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_cartoon_total_give_head,null);
        return new HeadViewHolder(view);
    }

    /**
     * position is captured final by the click listener, so a tap reports the position from this
     * bind, not from any later move of the item.
     */
    public void bindHolder(HeadViewHolder viewHolder, final int position){
        CoinRankData coinRankData = coinRanks.get(position);
        // A null entry clears the avatar but still binds the badge and click handler.
        if(coinRankData != null){
            viewHolder.avatar.setImageURI(Uri.parse(coinRankData.head));
        } else {
            viewHolder.avatar.setImageURI((Uri) null);
        }
        // Only positions 0, 1 and 2 set a badge, using the resources as named. Later positions clear
        // it.
        if(position == 0){
            viewHolder.levelIcon.setImageResource(R.mipmap.icon_one);
        } else if(position == 1){
            viewHolder.levelIcon.setImageResource(R.mipmap.icon_two);
        } else if(position == 2){
            viewHolder.levelIcon.setImageResource(R.mipmap.icon_thr);
        } else {
            viewHolder.levelIcon.setImageDrawable(null);
        }
        // Each bind attaches a fresh listener, replacing the one left on a recycled holder. It
        // reads headClickListener only when tapped, so a listener set after binding still receives
        // clicks.
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(headClickListener != null){
                    headClickListener.onHeadClick(position);
                }
            }
        });
    }

    public void setHeadClickListener(HeadClickListener headClickListener){
        this.headClickListener = headClickListener;
    }

    @Override
    public int getItemCount() {
        return coinRanks.size();
    }

    //头像点击
    public interface HeadClickListener {
        void onHeadClick(int position);
    }

}
