/*
 * Lays out recharge tiers as TextViews built in code, each showing the price in yuan above the
 * coin count. One tier is selected at a time, tracked by index in selected and painted red while
 * the others are dark gray. setData replaces the list and resets the selection to the first tier,
 * and a tap moves the selection and rebinds every row so the old tier loses its red.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import cn.qualelor.cartoon.bean.PayBean;

/**
 * 充值档位平铺: 每格是"价格 / 书币数", 点一格即选中它(默认选中第一格)
 */
public class PayMoneyAdapter extends RecyclerView.Adapter<PayMoneyAdapter.MoneyHolder> {
    private final Context context;
    private ArrayList<PayBean> items = new ArrayList<PayBean>();
    private int selected;

    public PayMoneyAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<PayBean> items) {
        this.items = items == null ? new ArrayList<PayBean>() : items;
        selected = 0;
        notifyDataSetChanged();
    }

    public PayBean getSelectedItem() {
        // Requires at least one tier: selected is 0 after setData, and index 0 does not exist in
        // an empty list.
        return items.get(selected);
    }

    public int getSelectedPosition() {
        return selected;
    }

    @Override
    public MoneyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // Padding is given in pixels, not dp, so the visible spacing changes with screen density.
        view.setPadding(0, 20, 0, 20);
        return new MoneyHolder(view);
    }

    @Override
    public void onBindViewHolder(MoneyHolder holder, final int position) {
        PayBean bean = items.get(position);
        // The price is divided by 100 to turn it into yuan before the text is built.
        holder.text.setText(bean.getPrice() / 100 + "元\n" + bean.getCoin() + "书币");
        holder.text.setTextColor(position == selected ? Color.RED : Color.DKGRAY);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MoneyHolder extends RecyclerView.ViewHolder {
        final TextView text;

        MoneyHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
