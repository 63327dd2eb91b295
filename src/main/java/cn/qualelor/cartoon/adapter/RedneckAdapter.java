/*
 * Renders the spending leaderboard in a list view: 1-based rank, avatar, nickname, and a coin line
 * formatted from the tuhao_coin_count string. Each item is cast to RedNecksRankInfo in getView, so
 * the list must hold that type whatever T is declared as. Views are looked up by id on every bind
 * instead of through a holder.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.RedNecksRankInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 土豪榜: 名次、头像、昵称和累计花费的金币。T 必须是 RedNecksRankInfo。
 */
public class RedneckAdapter<T> extends BaseAdapter {

	private final Context context;
	private final List<T> items;

	public RedneckAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_tuhao_rank, parent, false);
		}
		// An item of any other type throws ClassCastException here.
		RedNecksRankInfo info = (RedNecksRankInfo) items.get(position);
		TextView rank = (TextView) convertView.findViewById(R.id.tuhao_rank);
		rank.setText(String.valueOf(position + 1));
		// 前三名红色
		rank.setTextColor(position < 3 ? Color.parseColor("#fa5451") : Color.parseColor("#cbcbcb"));
		SimpleDraweeView head = (SimpleDraweeView) convertView.findViewById(R.id.tuhao_head);
		// An empty head address clears the image, so a recycled row drops the previous user's
		// avatar.
		if (!TextUtils.isEmpty(info.getHead())) {
			head.setImageURI(Uri.parse(info.getHead()));
		} else {
			head.setImageURI((Uri) null);
		}
		((TextView) convertView.findViewById(R.id.tuhao_name)).setText(info.getNickname());
		((TextView) convertView.findViewById(R.id.tuhao_coin)).setText(
				context.getString(R.string.tuhao_coin_count, info.getCoin()));
		return convertView;
	}
}
