/*
 * Shows a compact ranking strip in a RecyclerView, inflating whatever layout resource the caller
 * passes. Each row gets its 1-based position as the rank, the title, and the cover when a thumb
 * address is present. Taps go to an optional RankItemClickListener together with the holder's
 * current adapter position.
 */
package cn.qualelor.cartoon.adapter;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 小说推荐页的一周人气榜：名次、封面和书名，点击交给监听器
 */
public class RankAdapter2 extends RecyclerView.Adapter<RankAdapter2.RankHolder> {

	public interface RankItemClickListener {
		void onItemClick(View view, int position);
	}

	private final List<NovelDetailInfo> novels;
	private final FragmentActivity activity;
	/**
	 * Lets one adapter serve different row designs; every layout passed must hold rank_num,
	 * rank_cover and rank_name, or RankHolder's lookups return null and the setters in
	 * onBindViewHolder throw.
	 */
	private final int layoutRes;
	private RankItemClickListener listener;

	public RankAdapter2(List<NovelDetailInfo> novels, FragmentActivity activity, int layoutRes) {
		this.novels = novels;
		this.activity = activity;
		this.layoutRes = layoutRes;
	}

	public void setOnItemClickListener(RankItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RankHolder(LayoutInflater.from(activity).inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(final RankHolder holder, int position) {
		NovelDetailInfo novel = novels.get(position);
		// The rank is the list position plus one, so the list must already be in rank order;
		// position 0 shows 1.
		holder.number.setText(String.valueOf(position + 1));
		holder.name.setText(novel.getTitle());
		if (!TextUtils.isEmpty(novel.getThumb())) {
			holder.cover.setImageURI(Uri.parse(novel.getThumb()));
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(v, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return novels.size();
	}

	static class RankHolder extends RecyclerView.ViewHolder {
		final TextView number;
		final SimpleDraweeView cover;
		final TextView name;

		RankHolder(View itemView) {
			super(itemView);
			number = (TextView) itemView.findViewById(R.id.rank_num);
			cover = (SimpleDraweeView) itemView.findViewById(R.id.rank_cover);
			name = (TextView) itemView.findViewById(R.id.rank_name);
		}
	}
}
