/*
 * Lists ranking categories as cards with a rounded cover, a name and a description string chosen
 * by rank id. setData supplies the list and a base URL that is put in front of each item's image
 * path. A tap reports analytics events and passes the position and rank id to the
 * OnRankClickListener given to the constructor. The AppContext is kept for shouldRefresh, which
 * compares the API client's cache time for a group and class with a given modify time.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.NewRankable;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class RankLabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	List<NewRankable> rankList;
	private Context context;
	private final AppContext appContext;
	/**
	 * String resources indexed by setLabelText; their order does not follow the rank ids, so the
	 * id-to-index mapping lives there.
	 */
	private int[] labelResIds = new int[]{R.string.label_desc_1, R.string.label_desc_2, R.string.label_click, R.string.label_desc_7, R.string.label_desc_3, R.string.label_desc_4, R.string.label_desc_5, R.string.label_desc_6};
	String  baseUrl;

	/**
	 * Reused by every click report and cleared before each fill.
	 */
	HashMap<String, String> eventParams = new HashMap<>();
	OnRankClickListener listener;
	public interface OnRankClickListener {
		void onRankClick(int position, int rankId);
	}

	public RankLabelAdapter(Context context,OnRankClickListener listener) {

		this.listener = listener;
		this.context = context;
		appContext = AppUtils.getAppContext(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.rank_label, parent, false);
		return new LabelViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// The failure image and the 5dp rounding with a 1px border are applied again on every
		// bind.
		GenericDraweeHierarchy hierarchy = ((LabelViewHolder)holder).image.getHierarchy();
		hierarchy.setFailureImage(context.getResources().getDrawable(R.drawable.icon_cover_home01));
		RoundingParams roundingParams = RoundingParams.fromCornersRadius(AppUtils.dpToPx(context, 5));
		roundingParams.setBorder(context.getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
		hierarchy.setRoundingParams(roundingParams);

		String url = rankList.get(position).getPic_url2();
		// The base URL and path are joined with no separator added. If either is null, no image is
		// loaded and the recycled view keeps its old one.
		if (url != null && baseUrl != null){
			Uri uri =  Uri.parse(baseUrl+url);
			((LabelViewHolder)holder).image.setImageURI(uri);
		}

		((LabelViewHolder) holder).title.setText(rankList.get(position).getRank_name());
		setLabelText(((LabelViewHolder) holder).description, rankList.get(position).getRank_id());

		((LabelViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// The reported position is 1-based, while the listener below gets the 0-based one.
				reportRankClick(position+1, rankList.get(position).getRank_name());
				listener.onRankClick(position, rankList.get(position).getRank_id());

			}
		});
	}

	@Override
	public int getItemCount() {
		return rankList != null ? rankList.size() : 0;
	}

	protected class LabelViewHolder extends RecyclerView.ViewHolder {

		LinearLayout root;
		SimpleDraweeView image;
		TextView title;
		TextView description;

		public LabelViewHolder(View itemView) {
			super(itemView);
			root= (LinearLayout) itemView.findViewById(R.id.ll_rank_item);
			image = (SimpleDraweeView)itemView.findViewById(R.id.label_img);
			title = (TextView)itemView.findViewById(R.id.label_txt);
			description = (TextView)itemView.findViewById(R.id.label_description);
		}
	}
	/**
	 * Maps rank ids 33, 32, 31, 1, 0, 4, 5 and 6 to entries of labelResIds; for example id 4 gives
	 * index 1. Any other id leaves the recycled view's description unchanged.
	 */
	private void setLabelText(TextView tv, int id) {
		if (id == 33) {
			tv.setText(labelResIds[6]);
		}
		if (id == 32) {
			tv.setText(labelResIds[4]);
		} else if (id == 31) {
			tv.setText(labelResIds[5]);
		} else if (id == 1) {
			tv.setText(labelResIds[7]);
		} else if (id == 0) {
			tv.setText(labelResIds[0]);
		} else if (id == 4) {
			tv.setText(labelResIds[1]);
		} else if (id == 5) {
			tv.setText(labelResIds[3]);
		} else if (id == 6) {
			tv.setText(labelResIds[2]);
		}

	}
	/**
	 * Stores references only and does not notify the adapter.
	 */
	public void setData(List<NewRankable> rankList,String baseUrl){
		this.rankList = rankList;
		this.baseUrl = baseUrl;
	}

	private void reportRankClick(int position, String rankName) {
		MobclickAgent.onEvent(context,"event_cartoon_rank_total");
		EventTracker.onEvent(context,"event_cartoon_rank_total", 0, null);
		eventParams.clear();
		// For example position 2 and rank name X give "漫画排行_模块_2_X".
		String label = "漫画排行" +"_"+ "模块" + "_" + position + "_" + rankName;
		eventParams.put("漫画排行_模块", label );
		EventTracker.onEvent(context, eventParams, "event_cartoon_rank_pv", "event_cartoon_rank_uv", 103, position);
	}

	/**
	 * True when no cache time is recorded (0) or when StringUtils.isSameTime finds the cached time
	 * differs from modifyTime.
	 */
	private boolean shouldRefresh(int groupId, int classId, String classLabel, Long modifyTime) {
		Long cachelastTime = appContext.getApiClient().getCacheLastTime(groupId, classId, classLabel);
		if (cachelastTime == 0 || !StringUtils.isSameTime(cachelastTime, modifyTime)) {
			return true;
		}
		return false;
	}
}
