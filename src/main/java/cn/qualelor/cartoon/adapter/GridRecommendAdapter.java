/*
 * Binds recommendation entries into grid cells that show a cover, a title, the joined label names
 * and a corner tag, and on tap opens the entry and records analytics. The displayed list is the
 * one given to the constructor. setData only rebuilds the bracketed book id string that
 * reportClick sends with each click. setMode, setSectionType and setStyle are read at bind or
 * click time, so they should be set before cells are bound or tapped. The section type picks which
 * tracker counters and report flag a click uses, and the style value feeds ScoreFormatter for the
 * fallback tag.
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
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean.MyLabel;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ScoreFormatter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class GridRecommendAdapter extends RecyclerView.Adapter<GridRecommendAdapter.GridItemHolder> {

	private List<MyAreaData> items;
	private Context context;
	/**
	 * Zero opens items as works, ordinary or special by view type, and sends a click report; any
	 * other value opens them as novels with no click report.
	 */
	private int mode=0;
	/**
	 * Values 1 to 6 pick the tracker counters in onClick and the flag in reportClick; other values
	 * record nothing with the tracker and send an empty flag.
	 */
	private int category;// 分类
	private int gender = 0;// 性别
	/**
	 * When zero or less, cover heights are left as the layout gives them.
	 */
	private int itemWidth = 0;
	private EventTracker2 tracker;
	private StatsReporter reporter;
	/**
	 * Holds the last string from buildBookIds and stays empty until setData is called.
	 */
	private StringBuffer bookIds = new StringBuffer("");

	public GridRecommendAdapter(Context context,List<MyAreaData> items,int itemWidth) {
		this.context = context;
		this.items = items;
		this.itemWidth = itemWidth;
		tracker = new EventTracker2(context);
		reporter = new StatsReporter(context);
	}

	public void setData(List<MyAreaData> items) {
		// Does not replace items or notify the RecyclerView; only the id string sent with click
		// reports changes.
		buildBookIds(items);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setSectionType(int category) {
		this.category = category;
	}

	public void setStyle(int gender){
		this.gender = gender;
	}
	
	@Override
	public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_newhome_gridview, parent,false);
		return new GridItemHolder(view);
	}

	@Override
	public void onBindViewHolder(GridItemHolder holder, final int position) {
		final MyAreaData item = items.get(position);
		if (!TextUtils.isEmpty(item.getThumb())) {
			holder.image.setImageURI(Uri.parse(item.getThumb()));
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			holder.name.setText(item.getTitle());
		}
		List<MyLabel> labels = item.getLabel();
		if (labels != null && labels.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < labels.size(); i++) {
				sb.append(labels.get(i).getLabelname() + " ");
			}
			// Each name is followed by one space, so labels "A" and "B" give "A B "; the last
			// space is deleted and the rest trimmed, and all-blank names set no text.
			if(!TextUtils.isEmpty(sb.toString().trim())){
				sb.delete(sb.length()-1, sb.length());
				holder.latest.setText(sb.toString().trim());
			}
		}
		if(!TextUtils.isEmpty(item.getTag_name())){// 有标签的时候
			if(holder.tag.getVisibility()==View.GONE){
				holder.tag.setVisibility(View.VISIBLE);
			}
			holder.tag.setText(item.getTag_name());
			holder.tag.setBackgroundColor(context.getResources().getColor(R.color.view_tab_youhui));
		}else{// 没有标签的时候
			// Without a tag name, the tag falls back to what ScoreFormatter derives from score,
			// update type, newness, the style field and grade count.
			String scoreType = ScoreFormatter.getScoreTag(item.getAverage_score(),item.getGx_type(),
					item.getIs_new_works(), gender, item.getGrade_num());
			if (!TextUtils.isEmpty(scoreType)) {
				holder.tag.setVisibility(View.VISIBLE);
				holder.tag.setText(scoreType);
				holder.tag.setBackgroundColor(context.getResources().getColor(R.color.weiman_text_choose));
			} else {
				// Hiding is needed because a recycled holder may still show the tag of an earlier
				// item.
				holder.tag.setVisibility(View.GONE);
			}
		}
		
		if (itemWidth > 0) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
			// Height is one third of itemWidth divided by 0.75; for itemWidth 900 that is 300 /
			// 0.75 = 400 pixels.
			lp.height = (int) ((itemWidth / 3.0) / 0.75);
			holder.image.setLayoutParams(lp);
		}
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == 0) {
					if (item.getView_type() == 0) {
						BookNavigator.openWork(context, item.getBookid());
					}else{
						BookNavigator.openWorkSpecial(context, item.getBookid());
					}
					// Only mode 0 clicks send the server click report; novel clicks go straight to
					// the tracking below.
					reportClick(position);
				} else {
					BookNavigator.openNovel(context, item.getBookid());
				}
				// This local value from the API client shadows the field and decides only the boy
				// or girl analytics event; the score tag below still uses the style field.
				int gender = AppContext.getInstance().getApiClient().getGender();
				if(tracker!=null){
					String scoreType = ScoreFormatter.getScoreTag(item.getAverage_score(), item.getGx_type(),
							item.getIs_new_works(), GridRecommendAdapter.this.gender, item.getGrade_num());
					if(category==1){
						tracker.recordGfszClick();
						// Positions are recorded one-based, so the first cell records 1.
						tracker.recordGfszPosition(position+1);
						if(!TextUtils.isEmpty(scoreType)){
							tracker.recordGfszTagged();	
						}
						if(gender==1){//男的
							MobclickAgent.onEvent(context, "event_tuijian_gfsz_boy");
						}else{
							MobclickAgent.onEvent(context, "event_tuijian_gfsz_girl");
						}
					}else if(category==2){
						tracker.recordXzzcClick();
						tracker.recordXzzcPosition(position+1);
						if(!TextUtils.isEmpty(scoreType)){
							tracker.recordXzzcTagged();
						}
						if(gender==1){
							MobclickAgent.onEvent(context, "event_tuijian_xzzc_boy");
						}else{
							MobclickAgent.onEvent(context, "event_tuijian_xzzc_girl");
						}
					}else if(category==3){
						tracker.recordGggxClick();
						tracker.recordGggxPosition(position+1);
						if(!TextUtils.isEmpty(scoreType)){
							tracker.recordGggxTagged();
						}
						if(gender==1){
							MobclickAgent.onEvent(context, "event_tuijian_gggx_boy");
						}else{
							MobclickAgent.onEvent(context, "event_tuijian_gggx_girl");
						}
					}else if(category==4){
						tracker.recordYqjbClick();
						tracker.recordYqjbPosition(position+1);
						if(!TextUtils.isEmpty(scoreType)){
							tracker.recordYqjbTagged();
						}
						if(gender==1){
							MobclickAgent.onEvent(context, "event_tuijian_yqjb_boy");
						}else{
							MobclickAgent.onEvent(context, "event_tuijian_yqjb_girl");
						}
					}else if(category==5){
						tracker.recordHwjxClick();
						tracker.recordHwjxPosition(position+1);
						if(!TextUtils.isEmpty(scoreType)){
							tracker.recordHwjxTagged();
						}
					}else if(category==6){
						tracker.recordEvent("猜你喜欢_总",530);
						tracker.recordGuessLikeClick();
						// Only the first six cells get a per-position event, numbered 531 to 536;
						// later cells record just the total, 530.
						if(position==0){
							tracker.recordEvent("猜你喜欢_"+(position+1),531);
						}else if(position==1){
							tracker.recordEvent("猜你喜欢_"+(position+1),532);
						}else if(position==2){
							tracker.recordEvent("猜你喜欢_"+(position+1),533);
						}else if(position==3){
							tracker.recordEvent("猜你喜欢_"+(position+1),534);
						}else if(position==4){
							tracker.recordEvent("猜你喜欢_"+(position+1),535);
						}else if(position==5){
							tracker.recordEvent("猜你喜欢_"+(position+1),536);
						}
						if(gender==1){
							MobclickAgent.onEvent(context, "event_tuijian_gfsz_boy");
						}else{
							MobclickAgent.onEvent(context, "event_tuijian_gfsz_girl");
						}
					}
				}
			}
		});
	}

	private void reportClick(int position) {
		String flag = "";
		// Category values outside 1 to 6 leave the flag empty.
		switch (category) {
		case 1:
			flag = "gfsz";
			break;
		case 2:
			flag = "xzzc";
			break;
		case 3:
			flag = "gggx";
			break;
		case 4:
			flag = "xysn";
			break;
		case 5:
			flag = "hwjx";
			break;
		case 6:
			flag = "cnxh";
			break;
		}
		// Skips the report when the position is no longer inside items.
		if (reporter != null && items != null && position < items.size()) {
			reporter.reportBookClick(items.get(position).getBookid(), getBookIds().toString(), flag,"shouye");
		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Caches the cover, title, label line, corner tag and clickable container of one grid cell.
	 */
	class GridItemHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView image;
		private TextView name;
		private TextView latest;
		private TextView tag;
		private LinearLayout container;
		public GridItemHolder(View view) {
			super(view);
			image = (SimpleDraweeView) view.findViewById(R.id.item_image);
			name = (TextView) view.findViewById(R.id.item_name);
			latest = (TextView) view.findViewById(R.id.item_latest);
			tag = (TextView) view.findViewById(R.id.t_update);
			container = (LinearLayout) view
					.findViewById(R.id.item_linlayout);
		}
	}

	/**
	 * Builds "[id1,id2,...]" from the given entries; for ids 12 and 34 the buffer goes "[12,34,"
	 * and then "[12,34]". An empty list leaves an empty string, and a null list throws inside the
	 * try, which is swallowed, also leaving an empty string.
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
		// A new buffer replaces the old one, so a buffer returned earlier by getBookIds keeps its
		// old contents.
		bookIds = sb;
	}
	
	public StringBuffer getBookIds() {
		return this.bookIds;
	}
}
