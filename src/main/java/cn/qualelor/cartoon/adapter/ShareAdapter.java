/*
 * Presents a fixed set of share targets in a RecyclerView, built from two parallel arrays of icon
 * and label resources. Row i uses shareIcons[i] and shareLabels[i], so both arrays must keep the
 * same length and order. A tap reports only the position to the ShareClickListener, which maps it
 * to a target.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder>{

    private Context context;
    private ShareClickListener listener;
    /**
     * Icons in display order. The row count comes from this array's length.
     */
    private int[] shareIcons = {
            R.mipmap.icon_share_weibo, R.mipmap.icon_share_wechat,
            R.mipmap.icon_share_friend, R.mipmap.icon_share_qq,
            R.mipmap.icon_share_qqzone, R.mipmap.icon_share_download};

    /**
     * Labels matched by index to shareIcons.
     */
    private int[] shareLabels = {
            R.string.share_sina_str, R.string.share_weixin_str,
            R.string.share_weixin_circle_str, R.string.share_QQ_str,
            R.string.share_QQ_zone_str, R.string.share_locat_str};
    /**
     * Set once from shareIcons.length in the constructor and used by bindHolder as the upper
     * bound.
     */
    private int itemCount;

    public ShareAdapter(Context _context) {
        this.context = _context;
        itemCount = shareIcons.length;
    }

    public void bindHolder(ShareViewHolder holder, final int position) {
        // With six icons and six labels, positions 0 to 5 all pass this check, because
        // getItemCount returns the same length.
        if(position<itemCount){
            final int iconRes = shareIcons[position];
            int labelRes = shareLabels[position];
            holder.iconView.setImageResource(iconRes);
            holder.labelView.setText(context.getResources().getString(labelRes));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // The listener gets only the index, for example 3 for the fourth icon and
                        // label pair.
                        listener.onShareClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return shareIcons.length;
    }
    /**
     * A null argument is ignored, so this method cannot clear a listener once one is set.
     */
    public void setListener(ShareClickListener listener){
        if(listener!=null){
            this.listener = listener;
        }
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_screen_shot_share,null);
        return new ShareViewHolder(view);
    }

    class ShareViewHolder extends RecyclerView.ViewHolder{

        protected ImageView iconView;
        protected TextView labelView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder from itemView, which the super constructor has
            // already set.
            initViews();
        }
        private void initViews(){
            iconView = (ImageView) itemView.findViewById(R.id.share_iv);
            labelView = (TextView) itemView.findViewById(R.id.share_str_tv);
        }
    }

    /**
     * Callback for a tapped share target, given its index in the two arrays.
     */
    public interface ShareClickListener{
        void onShareClick(int position);
    }
}
