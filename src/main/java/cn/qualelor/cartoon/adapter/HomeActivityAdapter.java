/*
 * Displays home-page activity banners sized from a 750-unit design width. A tap reports two
 * analytics events and then hands the item's id, type and value to ActivityClickHandler. The image
 * size is derived from the width given to the constructor. The row width is derived from the
 * display width of the hosting Activity.
 */
package cn.qualelor.cartoon.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MainAdvertiseBead;
import cn.qualelor.cartoon.util2.ActivityClickHandler;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

/**
 * 首页-活动
 * 
 * 
 */
public class HomeActivityAdapter extends RecyclerView.Adapter {
	private List<MainAdvertiseBead> activities = null;
	private Context context;
	/**
	 * Dividing this by 750 gives the scale factor used for the banner image.
	 */
	private int width = 0;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((ActivityViewHolder) holder, position);
	}

	public HomeActivityAdapter(Context context, List<MainAdvertiseBead> activities, int width) {
		this.activities = activities;
		this.context = context;
		this.width = width;
	}

	public ActivityViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_activity, parent, false);
		return new ActivityViewHolder(itemView);
	}

	public void bindItemViewHolder(ActivityViewHolder holder, final int position) {
		final MainAdvertiseBead advertise=activities.get(position);
		advertise.getType();
		// An empty thumb leaves the image as the recycled row last had it.
		if (!TextUtils.isEmpty(activities.get(position).getThumb()))
			holder.image.setImageURI(Uri.parse(activities.get(position).getThumb()));

		// Keeps a 2:1 image. With width 1080, the scale is 1.44, the image width is 576 and the
		// height is 288.
		double scale = (float) width / 750.0;// 屏幕尺寸相对于标准尺寸的缩放率
		double _width = scale * 400.0;
		int _height = (int) ((_width / 400.0) * 200.0);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) _width, _height);
		holder.image.setLayoutParams(layoutParams);
		
		holder.linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The reported position is 1-based, so the first banner is logged as position 1.
				reportActivityClick(advertise.getTitle(), position+1);
				reportTotalClick();
				ActivityClickHandler.handleClick(context, advertise.getId(), advertise.getType(), advertise.getValue());
			}
		});
	}

	@Override
	public int getItemCount() {
		return (activities == null) ? 0 : activities.size();
	}

	class ActivityViewHolder extends RecyclerView.ViewHolder {
		private LinearLayout linearLayout;
		private SimpleDraweeView image;

		public ActivityViewHolder(View itemView) {
			super(itemView);
			// context is cast to Activity here, so the adapter must be built with an Activity. The
			// row is 400 design units wide, for example 576 on a display 1080 wide, and its height
			// follows its content.
			double scale = (float) ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 750.0;// 屏幕尺寸相对于标准尺寸的缩放率
			int _width = (int) (scale * 400.0);
			itemView.setLayoutParams(new LinearLayout.LayoutParams(_width, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			linearLayout = (LinearLayout) itemView.findViewById(R.id.linlayout);
			image = (SimpleDraweeView) itemView.findViewById(R.id.item_image);
		}
	}
	
	/**
	 * Builds a label of the form 首页活动_<title>_<position> under the 首页活动按钮 key and tracks it with
	 * the pv and uv event names.
	 */
	public void reportActivityClick(String clickedBtn, int clickPos){
		
		String clickLabel = "首页活动_"+clickedBtn+"_"+clickPos;
		
		HashMap<String, String> label = new HashMap<>();
		label.put("首页活动按钮", clickLabel);
		EventTracker.trackEvent(context, label, "event_activity_pv", "event_activity_uv",545);
	}
	
	/**
	 * Logs the same key with a fixed total label, so every tap also counts toward an aggregate.
	 */
	public void reportTotalClick(){
		HashMap<String, String> pl = new HashMap<String, String>();
		pl.put("首页活动按钮", "首页活动_总量");
		EventTracker.trackEvent(context, pl, "event_activity_pv", "event_activity_uv", 546);
	}
}
