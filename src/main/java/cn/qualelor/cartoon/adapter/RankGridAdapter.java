/*
 * Adapts a list of comic books to GridImageTxtView, showing at most the first three as ranked
 * cells with cover, title, rank number and a first, second or third place background. getView
 * reuses cells through a RankItemHolder kept as the view's tag. getImageView and getTextView give
 * the grid direct access to a cell's cover and title views.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.widget.GridImageTxtView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 
 * <p>
 * Description: 排行榜布局适配器
 */
public class RankGridAdapter extends GridImageTxtView.GridImageAdapter {
	
	public class RankItemHolder {
		public SimpleDraweeView image;
		public TextView name;
		public TextView rank;
		public ImageView background;
	}

	private Context context;
	private List<CartoonBookDetailInfo> items;
	private int layoutRes;

	public RankGridAdapter(List<CartoonBookDetailInfo> items, Context context, int layoutRes) {
		this.items = items;
		this.context = context;
		this.layoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		// Caps the grid at three cells; five books give 3, two books give 2.
		return items.size() <= 3 ? items.size() : 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns the book for the shown cell. An empty list gives the boxed Integer 0.
		return items.size() == 0 ? 0 : items.get(position % items.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RankItemHolder holder;
		if (convertView == null) {
			holder = new RankItemHolder();
			// Inflated with no parent, so the root's layout_* attributes are not applied.
			convertView = LayoutInflater.from(context).inflate(layoutRes, null);
			holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_rankimage);
			holder.name = (TextView) convertView.findViewById(R.id.item_rankname);
			holder.rank = (TextView) convertView.findViewById(R.id.item_ranktxt);
			holder.background = (ImageView) convertView.findViewById(R.id.rkBGIcon);
			// The holder is stored on the view so a reused convertView skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (RankItemHolder) convertView.getTag();
		}
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Because getCount never exceeds the list size, the modulo leaves the position unchanged;
		// getCount returns 0 for an empty list, so this line is not reached then.
		int index = position % items.size();
		// A null thumb leaves the reused cell's previous cover in place.
		if (items.get(index).getThumb() != null) {
			Uri thumbUri = Uri.parse(items.get(index).getThumb());
			
			holder.image.setImageURI(thumbUri);
		}
		holder.name.setText(items.get(index).getTitle());
		// Ranks are 1-based, so position 0 shows "1".
		int rankCount = index + 1;
		holder.rank.setText(rankCount + "");
		// Only ranks 1 to 3 set a background, matching the three-cell cap.
		if(rankCount == 1){
			holder.background.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_rankbg_1st));
		}else if(rankCount == 2){
			holder.background.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_rankbg_2nd));
		}else if(rankCount == 3){
			holder.background.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_rankbg_3rd));
		}
		return convertView;
	}

	@Override
	public ImageView getImageView(View view) {
		return (ImageView) view.findViewById(R.id.item_rankimage);
	}

	@Override
	public TextView getTextView(View view) {
		return (TextView) view.findViewById(R.id.item_rankname);
	}

	@Override
	public TextView getLatestView(View view) {
		// This layout has no latest-update view, so the grid gets null.
		return null;
	}

}
