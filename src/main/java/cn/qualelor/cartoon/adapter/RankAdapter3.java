/*
 * Lists ranking boards in a list view using the rank_label layout: an image from srcHost joined
 * with the board's pic_url, then the board's name and description. Views are looked up by id on
 * every bind rather than cached in a holder. A tap starts NovelRankDetailActivity with the board's
 * id under the extra "id", the same id getItemId returns.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.MainRankInfo;
import cn.qualelor.cartoon.ui.novel.NovelRankDetailActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 小说排行榜单列表：图片（src_host 加 pic_url）、榜单名和说明；点击打开该榜单的排行（extra "id" 为榜单类型）
 */
public class RankAdapter3 extends BaseAdapter {

	private final FragmentActivity activity;
	private final ArrayList<MainRankInfo> ranks;
	/**
	 * Starts empty, and setSrcHost maps null to empty, so images load from pic_url alone until a
	 * host is set. Only rows bound after setSrcHost pick up the new value.
	 */
	private String srcHost = "";

	public RankAdapter3(FragmentActivity activity, ArrayList<MainRankInfo> ranks) {
		this.activity = activity;
		this.ranks = ranks;
	}

	public void setSrcHost(String srcHost) {
		this.srcHost = srcHost == null ? "" : srcHost;
	}

	@Override
	public int getCount() {
		return ranks.size();
	}

	@Override
	public Object getItem(int position) {
		return ranks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ranks.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.rank_label, parent, false);
		}
		final MainRankInfo rank = ranks.get(position);
		((SimpleDraweeView) convertView.findViewById(R.id.label_img)).setImageURI(Uri.parse(srcHost + rank.getPic_url()));
		((TextView) convertView.findViewById(R.id.label_txt)).setText(rank.getName());
		((TextView) convertView.findViewById(R.id.label_description)).setText(rank.getDescription());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NovelRankDetailActivity.class);
				intent.putExtra("id", rank.getId());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}
}
