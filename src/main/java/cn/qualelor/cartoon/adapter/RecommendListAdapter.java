/*
 * Binds recommendation entries into two-column cells that show a cover, a title, a subtitle line
 * and a corner tag, and on tap opens the entry and records analytics. setSectionType chooses
 * whether the subtitle is the author or the extension text. setMode chooses between two paths: the
 * work path sends a server click report with flag "cnal", and the novel path sends page events 500
 * to 502. setData only rebuilds the bracketed id string sent with click reports; the displayed
 * list stays the one given to the constructor. The tracker counters run on either path, but only
 * when the style field equals 1.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean.MyAreaData;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ScoreFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class RecommendListAdapter extends RecyclerView.Adapter<RecommendListAdapter.ListItemHolder> {

	private List<MyAreaData> items;
	private Context context;
	private int mode=0;
	private int gender = 0;// 性别
	private int itemWidth = 0;
	/**
	 * Zero shows the author on the subtitle line; any other value shows the extension text.
	 */
	private int authorMode = 0;
	private EventTracker2 tracker;
	private StatsReporter reporter;
	private StringBuffer bookIds = new StringBuffer("");

	public RecommendListAdapter(Context context,List<MyAreaData> items,int itemWidth) {
		this.context = context;
		this.items = items;
		this.itemWidth = itemWidth;
		tracker = new EventTracker2(context);
		reporter = new StatsReporter(context);
	}

	public void setData(List<MyAreaData> items) {
		buildBookIds(items);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Despite the parameter name, this sets the subtitle choice, not the click mode held in mode.
	 */
	public void setSectionType(int mode) {
		this.authorMode = mode;
	}
	
	public void setStyle(int gender){
		this.gender = gender;
	}
	
	@Override
	public ListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_newhome_gridview_tow, parent,false);
		return new ListItemHolder(view);
	}

	@Override
	public void onBindViewHolder(final ListItemHolder holder, final int position) {
		final MyAreaData item = items.get(position);
		if (!TextUtils.isEmpty(item.getThumb())) {
			holder.image.setImageURI(Uri.parse(item.getThumb()));
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			holder.name.setText(item.getTitle());
		}else{
			// Clearing to an empty string stops a recycled cell from keeping a previous title.
			holder.name.setText("");
		}
		if(authorMode==0){//作者名
			if (!TextUtils.isEmpty(item.getAuthor())) {
				holder.latest.setText(item.getAuthor());
			}else{
				holder.latest.setText("");
			}
		}else{
			if (!TextUtils.isEmpty(item.getExtention())) {
				holder.latest.setText(item.getExtention());
			}else{
				holder.latest.setText("");
			}
		}
		
		if(!TextUtils.isEmpty(item.getTag_name())){// 有标签的时候
			if(holder.tag.getVisibility()==View.GONE){
				holder.tag.setVisibility(View.VISIBLE);
			}
			holder.tag.setText(item.getTag_name());
			holder.tag.setBackgroundColor(context.getResources().getColor(R.color.view_tab_youhui));
		}else{
			// The fallback tag uses the style field, and an empty result hides the tag.
			String scoreStatus = ScoreFormatter.getScoreTag(item.getAverage_score(),
					item.getGx_type(), item.getIs_new_works(),
					gender, item.getGrade_num());
			if (!TextUtils.isEmpty(scoreStatus)) {
				holder.tag.setVisibility(View.VISIBLE);
				holder.tag.setBackgroundColor(context.getResources().getColor(R.color.weiman_text_choose));
				holder.tag.setText(scoreStatus);
			} else {
				holder.tag.setVisibility(View.GONE);
			}
		}
		
		if (itemWidth > 0) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
			// Height is half of itemWidth divided by about 1.667, roughly 0.6 of the half;
			// itemWidth 1000 gives about 300 pixels.
			lp.height = (int) ((itemWidth / 2.0) / 1.6666666666666667);
			holder.image.setLayoutParams(lp);
		}
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 0) {
					// This block-local value from the API client picks only the boy or girl
					// analytics event and goes out of scope before the tracker check below.
					int gender = AppContext.getInstance().getApiClient().getGender();
					if(gender==1){//男的
						MobclickAgent.onEvent(context, "event_tuijian_cnal_boy");
					}else{
						MobclickAgent.onEvent(context, "event_tuijian_cnal_girl");
					}
					if (item.getView_type() == 0) {
						BookNavigator.openWork(context, item.getBookid());							
					}else{
						BookNavigator.openWorkSpecial(context, item.getBookid());	
					}
					// Sends the tapped book id together with the whole id string from
					// buildBookIds.
					if (reporter != null && items != null && position < items.size()) {
						reporter.reportBookClick(items.get(position).getBookid(), getBookIds().toString(), "cnal","shouye");
					}
				} else {
					// The label carries the zero-based position, so the first cell's label ends in
					// _0.
					reportPageEvent("首页小说专区_" + position, 500);
					String scoreStatus = ScoreFormatter
							.getScoreTag(item.getAverage_score(),
									item.getGx_type(), item.getIs_new_works(),
									gender, item.getGrade_num());
					if(!TextUtils.isEmpty(scoreStatus)){
						reportPageEvent("首页小说专区_带标签", 501);
					}
					// Every novel click counts toward the total event 502, after the position
					// event 500 and, when tagged, 501.
					reportPageEvent("首页小说专区_总量", 502);
					BookNavigator.openNovel(context, item.getBookid());
				}
				// Outside the branch above, gender is the adapter field set by setStyle, not the
				// API client value. The tracker records only when that field equals 1.
				if(gender==1){
					// Unlike the page events, this position is one-based.
					tracker.recordCnalPosition(position+1);
					tracker.recordCnalClick();
					if(!TextUtils.isEmpty(ScoreFormatter.getScoreTag(item.getAverage_score(), item.getGx_type()
							, item.getIs_new_works(), gender, item.getGrade_num()))){
						tracker.recordCnalTagged();
					}
				}
				
			}
		});

	}

	/**
	 * Wraps the label in a one-entry map under a fixed key and passes it to EventTracker with the
	 * novel-zone pv and uv event names and the numeric id.
	 */
	private void reportPageEvent(String keyLabel, int event_name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("首页小说专区", keyLabel);
		EventTracker.reportEvent(context, map, "event_tuijian_xszq_pv",
				"event_tuijian_xszq_uv", event_name);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	class ListItemHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView image;
		private TextView name;
		private TextView tag;
		private TextView latest;
		private LinearLayout container;

		public ListItemHolder(View view) {
			super(view);
			image = (SimpleDraweeView) view.findViewById(R.id.item_image);
			name = (TextView) view.findViewById(R.id.item_name);
			tag = (TextView) view.findViewById(R.id.t_update);
			latest = (TextView) view.findViewById(R.id.item_latest);
			container = (LinearLayout) view
					.findViewById(R.id.item_linlayout);
		}
	}
	
	/**
	 * For ids 5 and 7 this produces "[5,7]"; an empty list gives an empty string, and so does a
	 * null list, since its exception is swallowed.
	 */
	public void buildBookIds(List<MyAreaData> data) {
		StringBuffer sb = new StringBuffer("");
		try {
			if (data.size() > 0) {
				sb.append("[");
				for (MyAreaData zpMainRecommenWorksBean : data) {
					sb.append(zpMainRecommenWorksBean.getBookid());
					sb.append(",");
				}
				int lenth = sb.length();
				if (lenth <= 1)
					return;
				sb.deleteCharAt(lenth - 1);
				sb.append("]");
			}
		} catch (Exception e) {

		}
		// The old buffer is replaced, not changed, so buffers returned earlier keep their
		// contents.
		bookIds = sb;
	}
	
	public StringBuffer getBookIds() {
		return bookIds;
	}
}
