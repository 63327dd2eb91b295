/*
 * Feeds a list of contribution rankings. When a self entry has been set, position 0 shows that
 * entry and every later position is shifted by one into the ranking list. setRankList replaces the
 * entries, addRankList appends a page, and setSelfRank adds or removes the leading row; each one
 * refreshes the list. getCount and getItem apply the same one-row offset, so they must change
 * together.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CoinRankData;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 贡献值排行榜：第一行是自己的排名（有时），其后是榜单
 */
public class CoinRankAdapter2 extends BaseAdapter {

    private Activity activity;
    /**
     * Own copy of the ranking entries; the caller's lists are copied in, so later changes to them
     * do not show here.
     */
    private List<CoinRankData> ranks = new ArrayList<CoinRankData>();
    private CoinRankData selfRank;

    public CoinRankAdapter2(Activity activity) {
        this.activity = activity;
    }

    public void setRankList(List<CoinRankData> list) {
        ranks.clear();
        ranks.addAll(list);
        notifyDataSetChanged();
    }

    public void addRankList(List<CoinRankData> list) {
        ranks.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelfRank(CoinRankData self) {
        // Passing null removes the leading self row and lowers the count by one.
        selfRank = self;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ranks.size() + (selfRank != null ? 1 : 0);
    }

    @Override
    public CoinRankData getItem(int position) {
        if (selfRank != null) {
            // Example: with a self entry and three ranks, the count is 4; position 0 is the self
            // entry and position 3 maps to ranks.get(2).
            return position == 0 ? selfRank : ranks.get(position - 1);
        }
        return ranks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_coin_rank, parent, false);
        }
        CoinRankData data = getItem(position);
        TextView rankText = (TextView) convertView.findViewById(R.id.tv_contribution_rank);
        SimpleDraweeView head = (SimpleDraweeView) convertView.findViewById(R.id.iv_contribution_head);
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_contribution_name);
        TextView titleText = (TextView) convertView.findViewById(R.id.tv_contribution_count);
        TextView contributeText = (TextView) convertView.findViewById(R.id.tv_contribution);
        // A rank of zero or below, such as an unranked self entry, shows a dash instead of a
        // number.
        rankText.setText(data.rank_id > 0 ? String.valueOf(data.rank_id) : "-");
        if (!TextUtils.isEmpty(data.head)) {
            head.setImageURI(Uri.parse(data.head));
        } else {
            // A null URI clears the avatar a recycled row kept from its previous entry.
            head.setImageURI((Uri) null);
        }
        String name = TextUtils.isEmpty(data.nickname) ? "" : data.nickname;
        // Only the leading self row gets the (me) suffix; the same entry appearing inside the list
        // does not.
        nameText.setText(selfRank != null && position == 0 ? name + "（我）" : name);
        titleText.setText(TextUtils.isEmpty(data.cur_title) ? "" : data.cur_title);
        contributeText.setText("贡献值 " + data.contribute);
        return convertView;
    }
}
