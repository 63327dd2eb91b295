/*
 * Shows one row per gift given: the giver's nickname and avatar, the gift name, a count and the
 * time. Rows reuse recycled views and look up each child view by id on every bind.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CoinGive;

/**
 * 打赏列表: 每行是打赏人的头像、昵称、礼物名与数量和时间
 */
public class UserGiveAdapter extends BaseAdapter {
    private final List<CoinGive> items;
    private final Context context;

    public UserGiveAdapter(List<CoinGive> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must not be null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        View view = convertView != null ? convertView
                : View.inflate(context, R.layout.item_contribution_strip_news, null);
        CoinGive give = items.get(position);
        ((TextView) view.findViewById(R.id.tv_contribution_news_content)).setText(give.getNickname());
        ((TextView) view.findViewById(R.id.tv_goodsname)).setText(give.getGoods_name());
        ((TextView) view.findViewById(R.id.tv_goodcount)).setText("X" + give.getGoods_count());
        ((TextView) view.findViewById(R.id.tv_contribution_news_time))
                .setText(CartoonHelper.formatTimestamp(give.getCreatetime()));
        // An empty head URL leaves the avatar image unchanged.
        if (!TextUtils.isEmpty(give.getHead())) {
            ((SimpleDraweeView) view.findViewById(R.id.head_img)).setImageURI(Uri.parse(give.getHead()));
        }
        return view;
    }
}
