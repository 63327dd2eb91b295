/*
 * Lists backpack props in a RecyclerView where one prop at a time is picked and given a quantity
 * with plus and minus controls. Clicking an item highlights it, clears other items' quantities and
 * sets its own to 1; plus and minus then change one shared counter written into that item's num,
 * and each change calls onPropSelected. Binding also shows each prop's count, days left until
 * expiry and its picture.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.PropsInfo;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class PropsAdapter2 extends RecyclerView.Adapter {
    private Context context;
    private List<PropsInfo> props;
    private int index;
    /**
     * Position the shared counter belongs to; -1 means none has been picked.
     */
    private int selectedIndex = -1;
    /**
     * Position drawn with the yellow border; set on click and by selectItem.
     */
    private int highlightIndex = -1;
    /**
     * Quantity for the picked prop, one counter for the whole adapter rather than one per item.
     */
    private int selectedCount = 0;
    private PropSelectListener listener;
    Point screenSize;
    private long currentTime;

    public static interface PropSelectListener {
        void onPropSelected(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PropsViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setListener(PropSelectListener listener) {
        this.listener = listener;
    }

    public PropsAdapter2(List<PropsInfo> props, Context context, long currentTime) {
        super();
        this.props = props;
        this.context = context;
        // A non-positive time falls back to the device clock, divided by 1000 to give seconds.
        if (currentTime > 0)
            this.currentTime = currentTime;
        else
            this.currentTime = System.currentTimeMillis() / 1000;
        // The context must be an Activity for the cast below, which fills screenSize.
        this.screenSize = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    public List<PropsInfo> getProps() {
        return this.props;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public int getItemCount() {
        return props.size();
    }

    public PropsViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.back_pack_props_item, null, false);
        return new PropsViewHolder(v);
    }

    public void bindHolder(final PropsViewHolder holder, final int position) {
        holder.selectNumView.setText("" + props.get(position).getNum());
        // Only an item with a nonzero num shows its quantity and the plus and minus controls.
        // Minus is dimmed at a counter of 1, and plus once the counter reaches the prop's count,
        // so with count 3 plus dims at 3.
        if (props.get(position).getNum() != 0) {
            holder.selectNumView.setVisibility(View.VISIBLE);
            holder.reduceView.setVisibility(View.VISIBLE);
            if (selectedCount > 1)
                holder.reduceView.setTextColor(context.getResources().getColor(R.color.white));
            else
                holder.reduceView.setTextColor(context.getResources().getColor(R.color.white_55));

            holder.plusView.setVisibility(View.VISIBLE);
            if (selectedCount < props.get(position).getCount())
                holder.plusView.setTextColor(context.getResources().getColor(R.color.white));
            else
                holder.plusView.setTextColor(context.getResources().getColor(R.color.white_55));

        } else {
            holder.selectNumView.setVisibility(View.GONE);
            holder.reduceView.setVisibility(View.GONE);
            holder.plusView.setVisibility(View.GONE);
        }
        holder.nameView.setText(props.get(position).getGoods_name());
        holder.priceView.setText("x" + props.get(position).getCount());
        // The countdown needs both end_time and createtime; if either is empty the time text is
        // cleared.
        if (!TextUtils.isEmpty(props.get(position).getEnd_time())
                && !TextUtils.isEmpty(props.get(position).getCreatetime())) {
            try {
                long expiredTime = Long.parseLong(props.get(position).getEnd_time());
                // Days are rounded up: 90000 seconds left gives 2, shown as 2天; 3600 left gives 1
                // and 3600 past gives -0.04, whose ceiling casts to 0, so both show 今天; 90000 past
                // gives -1, shown as 过期. A non-numeric end_time is caught and leaves the old text.
                int iExpiredDay = (int) Math.ceil((expiredTime - currentTime) / 86400.0);
                String showExpiredTime = iExpiredDay <= 1 && iExpiredDay >= 0 ? "今天" : (iExpiredDay > 1 ? iExpiredDay
                        + "天" : "过期");
                holder.timeView.setText(showExpiredTime);
            } catch (Exception ex) {
                // do nothing
            }
        } else {
            holder.timeView.setText("");
        }
        // Every item gets 3dp corners; only the highlighted one also gets a 5-pixel ks_yellow
        // border.
        if (position == highlightIndex) {
            GenericDraweeHierarchy hierarchy = holder.image.getHierarchy();
            RoundingParams cornersRadius = RoundingParams.fromCornersRadius(dpToPx(context, 3));
            cornersRadius.setBorder(context.getResources().getColor(R.color.ks_yellow), 5);
            hierarchy.setRoundingParams(cornersRadius);
        } else {
            holder.image.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(dpToPx(context, 3)));
        }
        Uri uri = null;
        if (StringUtils.isEmpty(props.get(position).getPic_url())) {
            uri = Uri.parse("res:///" + props.get(position).getSource());
        } else {
            uri = Uri.parse(props.get(position).getPic_url());
        }
        // The URI is kept in the tag so that rebinding the same picture, as every
        // notifyItemChanged does, does not reload it.
        if (!uri.equals(holder.image.getTag())) {
            holder.image.setTag(uri);
            holder.image.setImageURI(uri);
        }
        // Click handlers are set only when a listener exists, so setListener must run before items
        // bind or clicks do nothing.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    highlightIndex = position;
                    {
                        // Picking a different item zeroes and refreshes every other item with a
                        // quantity, then starts the counter at 1; clicking the item already
                        // selected keeps its current quantity.
                        if (selectedIndex != highlightIndex) {
                            for (int i = 0; i < props.size(); i++) {
                                if (i != position && props.get(i).getNum() > 0) {
                                    props.get(i).setNum(0);
                                    notifyItemChanged(i);
                                }
                            }
                            selectedIndex = highlightIndex;
                            selectedCount = 1;
                            props.get(position).setNum(selectedCount);

                        }

                        listener.onPropSelected(position);
                        notifyItemChanged(position);
                    }
                }
            });

            holder.plusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedCount++;

                    // The counter is clamped to the prop's count: with count 3, a press at 3 goes
                    // to 4, is set back to 3, dims plus and skips the callback.
                    if (selectedCount > props.get(position).getCount()) {
                        selectedCount = props.get(position).getCount();
                        holder.plusView.setTextColor(context.getResources().getColor(R.color.white_55));
                        return;
                    } else {
                        props.get(position).setNum(selectedCount);
                        listener.onPropSelected(position);

                        notifyItemChanged(position);
                    }

                }
            });

            holder.reduceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The counter never drops below 1, and the callback fires even when nothing
                    // changed.
                    if (selectedCount > 1) {
                        selectedCount--;
                    }
                    props.get(position).setNum(selectedCount);
                    listener.onPropSelected(position);
                    notifyItemChanged(position);

                }
            });
        }

    }

    /**
     * Picks a position from code like a click on a new item, but without clearing other items'
     * quantities; it calls the listener directly, so setListener must come first. An empty list
     * does nothing.
     */
    public void selectItem(int position) {
        if (props.size() > 0) {
            selectedIndex = position;
            highlightIndex = position;
            selectedCount = 1;
            props.get(position).setNum(selectedCount);
            listener.onPropSelected(position);
            notifyItemChanged(position);
        }
    }

    public static class PropsViewHolder extends RecyclerView.ViewHolder {
        public PropsViewHolder(View itemView) {
            super(itemView);
            findViews();
        }

        public SimpleDraweeView image;
        public TextView nameView;
        public TextView priceView;
        public TextView selectNumView;
        public TextView reduceView;
        public TextView plusView;
        public TextView timeView;

        private void findViews() {
            image = (SimpleDraweeView) itemView.findViewById(R.id.props_img);
            image.setAspectRatio(1.0f);
            nameView = (TextView) itemView.findViewById(R.id.props_name);
            priceView = (TextView) itemView.findViewById(R.id.props_price);
            selectNumView = (TextView) itemView.findViewById(R.id.select_num);
            reduceView = (TextView) itemView.findViewById(R.id.reduce_txt);
            plusView = (TextView) itemView.findViewById(R.id.plus_txt);
            timeView = (TextView) itemView.findViewById(R.id.props_time_tv);
        }
    }

    public PropsInfo getProp(int index) {
        return props.get(index);
    }

    private int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 3dp at density 3.0 gives 9 + 0.5 = 9.5, truncated to 9.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
