/*
 * Feeds a list of feedback messages to an Android list, one row per AdviceItem from the list given
 * to the constructor. getView inflates a row only when there is no view to recycle, caches its
 * child views in a holder stored as the view's tag, and rebinds that holder on every call. A
 * message is drawn right-aligned on one background colour when it belongs to the signed-in user
 * and has type 0, otherwise left-aligned on another, with its text and a formatted timestamp
 * below. Every row reports itself disabled.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.AdviceItem;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.List;

/**
 *  意见反馈活动适配器
 */
public class AdviceAdapter extends BaseAdapter{
    private Context context;
    /**
     * Held by reference, so later changes the caller makes to this list change what getCount and
     * getView report.
     */
    private List<AdviceItem> items;

    public AdviceAdapter(Context context, List<AdviceItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position, so the list treats no row as selectable or clickable.
        return false;
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null instead of calling get; on a non-empty list an out-of-range
        // position still throws from List.get.
        return items.size() == 0 ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdviceViewHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // child views are looked up once and kept in the holder.
        if (convertView == null) {
            holder = new AdviceViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adviceitem, null);

            // get id
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.adviceItemParent);
            holder.lineLayout = (LinearLayout) convertView.findViewById(R.id.linelay);
            // Keeps the params the line layout was inflated with, so a long message can restore
            // them after a short message replaced them on the same recycled row.
            holder.lineParams = holder.lineLayout.getLayoutParams();
            holder.textView = (TextView) convertView.findViewById(R.id.adviceText);
            holder.dateView = (TextView) convertView.findViewById(R.id.advice_date);
            // The tag carries the holder, letting a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (AdviceViewHolder) convertView.getTag();
        }
        // get data
        AdviceItem item = items.get(position);

        // set data
        AppContext appContext = AppUtils.getAppContext(context);
        int userId  = appContext.getUserId();
        LinearLayout.LayoutParams params  =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both checks must pass: a message from the same user with type 1, for example, is still
        // drawn on the left.
        if (userId == item.getUserId() && item.getType() == 0) {
            holder.textView.setBackgroundColor(context.getResources().getColor(R.color.tab_title_focus));
            holder.parentLayout.setGravity(Gravity.RIGHT);
        } else {
            holder.parentLayout.setGravity(Gravity.LEFT);
            holder.textView.setBackgroundColor(context.getResources().getColor(R.color.fun_layout_bg));
        }
        // Only content shorter than 15 characters gets wrap-content params on the line layout;
        // other content gets the params the line layout was inflated with.
        if (item != null && item.getContent() != null && item.getContent().length() < 15){

        	holder.lineLayout.setLayoutParams(params);
        } else {
            holder.lineLayout.setLayoutParams(holder.lineParams);
        }

        // Null or empty content sets an empty string, so a recycled row does not keep showing the
        // previous message.
        if (item != null && !TextUtils.isEmpty(item.getContent()))
            holder.textView.setText(item.getContent());
        else
            holder.textView.setText("");

        // The item's time is turned into display text by CartoonHelper.formatTimestamp.
        holder.dateView.setText(CartoonHelper.formatTimestamp(item.getTime()));

        return convertView;
    }

    /**
     * Child views of one inflated row, plus the line layout's original params.
     */
    public class AdviceViewHolder {
        public LinearLayout parentLayout;
        public LinearLayout lineLayout;
        public ViewGroup.LayoutParams lineParams;
        public TextView textView;
        public TextView dateView;
    }

}
