/*
 * Binds CartoonBookDetailInfo items into ranking rows: a rounded, bordered cover, title, author,
 * description, state and update badges, plus a rank marker and a count. getView reuses rows
 * through ViewHolder tags, then branches on the adapter's fixed style. Style 4 shows contribute
 * counts with medal icons for the first three ranks. Every other style shows formatted hit counts
 * with a numbered rank. findViews, newViewHolder and bindItem are protected so subclasses can
 * replace lookup and binding, and layoutRes decides which layout is inflated.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Although typed by T, getView casts every item to CartoonBookDetailInfo, so any other element
 * type throws ClassCastException when its row is bound.
 */
public abstract class CartoonBookAdapter2<T> extends BaseAdapter{
	
	protected Context context;
	protected List<T> items;
	/**
	 * Set to the default list layout in the constructor. A subclass may replace it before rows are
	 * first inflated, but its ids must match those looked up in findViews.
	 */
	protected int layoutRes;
	
	/**
	 * Final, so every row from one adapter takes the same branch in getView; 4 and 6 are the only
	 * values given special handling.
	 */
	private final int style;
	
	public CartoonBookAdapter2(Context context, List<T> items, int style) {
		this.context = context;
		this.items = items;
		this.layoutRes = R.layout.book_list_view;
		this.style = style;
	}
	
	@Override
	public int getCount() {
		// items must be non-null, since its size is read directly.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		final ViewHolder holder;
		if (convertView == null) {
			// Inflated against parent without attaching, so the layout's own layout params are
			// applied.
			view = AppUtils.getLayoutInflater(this.context).inflate(layoutRes,parent,false);
			//建立对象
			holder = findViews(position, view, parent);
			
			view.setTag(holder);
		}
		else  {
			view = convertView;
			holder = (ViewHolder)convertView.getTag();
		}
		
		//开始装载
		CartoonBookDetailInfo book = (CartoonBookDetailInfo)getItemAt(position);
		// Style 4 replaces the count with the book's contribute value and the trailing label with
		// the mfight string.
		if (this.style == 4) {
			// Positions 0 to 2 hide the number and show the gold_one, yin_two or copper_three
			// icon. Position 5, for example, instead shows the text "6".
			if (position >= 0 && position <=2) {
				bindItem(book, holder);
				if (position == 0) {
					holder.rankNumTxt.setVisibility(View.GONE);
					holder.rankFightIcon.setVisibility(View.VISIBLE);
					holder.rankFightIcon.setImageResource(R.drawable.gold_one);
				}
				if (position == 1) {
					holder.rankNumTxt.setVisibility(View.GONE);
					holder.rankFightIcon.setVisibility(View.VISIBLE);
					holder.rankFightIcon.setImageResource(R.drawable.yin_two);
				}
				if (position == 2) {
					holder.rankNumTxt.setVisibility(View.GONE);
					holder.rankFightIcon.setVisibility(View.VISIBLE);
					holder.rankFightIcon.setImageResource(R.drawable.copper_three);
				}
				holder.readCountTxt.setText(String.valueOf(book.getContribute()));
				holder.afterTxt.setText(R.string.mfight);
			}
			else {
				bindItem(book, holder);
				holder.readCountTxt.setText(String.valueOf(book.getContribute()));
				holder.afterTxt.setText(R.string.mfight);
				holder.rankNumTxt.setVisibility(View.VISIBLE);
				holder.rankFightIcon.setVisibility(View.GONE);
				holder.rankNumTxt.setText(String.valueOf(position + 1));
			}
		}
		else  {
			// Only style 6 changes the trailing label; other styles keep the layout's text.
			if (this.style == 6) {
				holder.afterTxt.setText(R.string.click);
			}
			bindItem(book, holder);
			holder.readCountTxt.setText(AppUtils.formatCount(book.getHit()));
			holder.rankNumTxt.setText(String.valueOf(position +1));
			holder.rankNumTxt.setVisibility(View.VISIBLE);
			holder.rankFightIcon.setVisibility(View.GONE);
			if (position == 0) {
				// Only the first row gets this color. Every other rank gets the second color,
				// which also resets a row recycled from position 0.
				holder.rankNumTxt.setTextColor(Color.parseColor("#fa5451"));//第一名字体颜色
			}
			else {
				holder.rankNumTxt.setTextColor(Color.parseColor("#cbcbcb"));//其他字体颜色
			}
		}
		return view;
	}
	
	public T getItemAt(int position) {
		return items.get(position);
	}
	
	protected ViewHolder newViewHolder() {
		return new ViewHolder();
	}
	
	protected ViewHolder findViews(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = newViewHolder();
		holder.coverImg = (SimpleDraweeView) convertView.findViewById(R.id.cover_img);
		holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
		holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
		holder.briefText = (TextView) convertView.findViewById(R.id.brief_text);
		holder.readCountTxt = (TextView)convertView.findViewById(R.id.readCountTxt);
		holder.bookStateIcon = (ImageView) convertView.findViewById(R.id.book_state);
		holder.bookGxIcon = (ImageView)convertView.findViewById(R.id.book_gx);
		holder.afterTxt = (TextView) convertView.findViewById(R.id.after_txt);
		holder.updateTimeTxt = (TextView)convertView.findViewById(R.id.updateTime_txt);
		holder.updateChapterNameTxt = (TextView)convertView.findViewById(R.id.updateChapterNameTxt);
		holder.updateTimeLayout  = convertView.findViewById(R.id.updateTimelayout);
		holder.rankNumTxt = (TextView)convertView.findViewById(R.id.rank_list_item_num);
		holder.rankFightIcon = (ImageView)convertView.findViewById(R.id.rank_list_fight);
		return holder;
	}
	
	protected void bindItem(CartoonBookDetailInfo book, ViewHolder holder) {
		
		// Placeholder, failure image and rounding are reapplied on every bind, so a subclass that
		// overrides bindItem without calling it gets none of them.
		GenericDraweeHierarchy hierarchy = holder.coverImg.getHierarchy();
    	hierarchy.setPlaceholderImage(this.context.getResources().getDrawable(R.drawable.icon_cover));
    	hierarchy.setFailureImage(this.context.getResources().getDrawable(R.drawable.icon_cover));
    	//圆角
    	RoundingParams roundingParams = RoundingParams.fromCornersRadius(dpToPx(this.context, 5));
    	roundingParams.setBorder(this.context.getResources().getColor(R.color.new_homepage_frame_color), 1.0f);
    	hierarchy.setRoundingParams(roundingParams);
    	
		// With a null or empty thumb, the image URI is cleared so the placeholder shows.
		if (book.getThumb() != null && !book.getThumb().equals("")) {
			Uri uri = Uri.parse(book.getThumb());
			holder.coverImg.setImageURI(uri);
		}
		else {
			holder.coverImg.setImageURI((Uri) null);
		}
		holder.titleText.setText(book.getTitle());
		holder.nameText.setText(book.getAuthor());
		holder.briefText.setText(book.getDecription());
		
		//显示状态或者显示连载信息
		if (book.getState() == 1) {
			if (book.getGxTypeResId() > 0) {
				holder.bookStateIcon.setVisibility(View.GONE);
			}
			else {
				holder.bookStateIcon.setVisibility(View.VISIBLE);
				holder.bookStateIcon.setImageDrawable(this.context.getResources().getDrawable(book.getStateResId()));
			}
		}
		else {
			holder.bookStateIcon.setVisibility(View.VISIBLE);
			holder.bookStateIcon.setImageDrawable(this.context.getResources().getDrawable(book.getStateResId()));
		}
		
		//gx图标
		int visiable;
		// The update icon appears only for books with continuing chapters and a positive resource
		// id. A state-1 book with a positive id but no continuing chapters therefore shows neither
		// icon.
		if (book.isChapterContinue()) {
			int resId = book.getGxTypeResId();
			if (resId > 0) {
				holder.bookGxIcon.setImageDrawable(this.context.getResources().getDrawable(resId));//gx图
				visiable = View.VISIBLE;
			}
			else {
				visiable = View.GONE;
			}
		}
		else {
			visiable = View.GONE;
		}			
		holder.bookGxIcon.setVisibility(visiable);
	}
	
	/**
	 * Rounds to the nearest pixel: at density 2.0, 5 dp gives 10.5, which truncates to 10; at 1.5
	 * it gives 7.5 + 0.5 = 8.
	 */
	private int dpToPx(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

	/**
	 * An inner class, so each holder belongs to an adapter instance. Its fields are public so
	 * subclasses' findViews and bindItem can fill and read them.
	 */
	public class ViewHolder {
		public SimpleDraweeView coverImg;
		public TextView titleText;
		public TextView nameText;
		public TextView briefText;
		public TextView afterTxt;
		public TextView readCountTxt;
		public ImageView bookStateIcon;
		public ImageView bookGxIcon;
		public TextView updateTimeTxt;
		public TextView updateChapterNameTxt;
		public View updateTimeLayout;
		public ImageView rankFightIcon;
		public TextView rankNumTxt;
	}

	
}
