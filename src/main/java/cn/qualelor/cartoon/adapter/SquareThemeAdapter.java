/*
 * Feeds a RecyclerView with SquareThemeWork cards: onCreateViewHolder inflates infos_list into a
 * ThemeViewHolder, and onBindViewHolder fills it. Each card gets an avatar, author, source line,
 * optional content, capped share, comment and praise counts, a page count, and a cover sized to
 * the column width. The cover keeps the work's w:h ratio at that width, and its URL joins the
 * work's server base URL with the thumb path plus a "_s" suffix. setSource supplies the text for
 * every card's source line, so it is set before cards bind.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ScreenUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SquareThemeAdapter extends RecyclerView.Adapter{

	private String source, title;
	private ArrayList<SquareThemeWork> works = new ArrayList<SquareThemeWork>();
	private float screenWidth = 0;
	private int itemWidth = 0;
	private Context context;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) { // pos是ViewHolder对应布局的position
		bindHolder((ThemeViewHolder)holder,pos);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public SquareThemeAdapter(Context context, ArrayList<SquareThemeWork> works) {
		this.context = context;
		this.works = works;
		this.screenWidth = ScreenUtils.getScreenWidth(context);
		// Two columns: the screen width minus 30dp of spacing, halved; if 30dp is 90px, a 1080px
		// screen gives (1080 - 90) / 2 = 495px.
		this.itemWidth = (int) ((screenWidth - DensityUtils.dipToPx(context, 30)) / 2);
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public int getItemCount() {
		return works.size();
	}

	public ThemeViewHolder createHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View convertView = layoutInflater.inflate(R.layout.infos_list, null);
		return new ThemeViewHolder(convertView);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void bindHolder(ThemeViewHolder holder, int position) {
		holder.headerImage.setImageURI(Uri.parse(works.get(position).getHead()));
		holder.authorText.setText(works.get(position).getAuthor());
		holder.fromText.setText("来自:" + source);
		// Null or empty content hides the text view; otherwise it is shown again, so a reused card
		// that had hidden it recovers.
		if (works.get(position).getContent() == null || works.get(position).getContent().isEmpty()) {
			holder.contentText.setVisibility(View.GONE);
		} else {
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(works.get(position).getContent());
		}
		// Share and praise counts below 999 print as numbers and 999 or more read "999+"; the
		// comment count goes through formatCount instead.
		if (works.get(position).getShare_count() < 999) {
			holder.danmuToggle.setText(String.valueOf(works.get(position).getShare_count()));
		} else {
			holder.danmuToggle.setText("999+");
		}
		holder.commentToggle.setText(formatCount(works.get(position).getComment_num()));
		if (works.get(position).getPraise() < 999) {
			holder.praiseToggle.setText(String.valueOf(works.get(position).getPraise()));
		} else {
			holder.praiseToggle.setText("999+");
		}
		holder.pagesText.setText((String.valueOf(works.get(position).getPage_count())));
		
		float w = works.get(position).getW();
		float h = works.get(position).getH();
		// The height scales h by itemWidth / w to keep the aspect ratio, so w must be non-zero;
		// for example w 600, h 900 and itemWidth 495 give a ratio of 0.825 and a height of 742.5,
		// cast to 742.
		float ratio= (float)itemWidth/w;
		float th =h*ratio;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, (int)th);
		holder.coverImage.setLayoutParams(params);
		
		// The thumb path is appended to the base URL of the work's source server, and
		// insertPathSuffix then adds "_s" to that URL.
		String url = ApiUrls.getServerUrl(works.get(position).getSrc_server_id()) + works.get(position).getThumb();
		url = CartoonHelper.insertPathSuffix(url, "_s");
		holder.coverImage.setImageURI(Uri.parse(url));
		
	}

	/**
	 * Counts above 9999 are shown in units of ten thousand with one decimal plus the unit
	 * character; counts of 9999 or less print as is.
	 */
	private String formatCount(int count) {
		String formatCount = "";
		if (count > 9999) {
			// For example, 12345 gives 1.2345, which rounds half up to 1.2 and prints "1.2万";
			// 10000 gives "1.0万".
			String thousands = String.valueOf((float) count / 10000);
			// Building the BigDecimal from the float's string rounds on the digits as printed.
			String tPrice = String.valueOf(new BigDecimal(thousands).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
			formatCount = tPrice + "万";
		} else {
			formatCount = String.valueOf(count);
		}
		return formatCount;

	}

	/**
	 * Looks up the card's views once in the constructor so every bind reuses them.
	 */
	class ThemeViewHolder extends RecyclerView.ViewHolder {
		LinearLayout newsList;
		ImageView coverImage;
		TextView extraText;
		ImageView headerImage;
		TextView authorText;
		TextView contentText;
		CheckedTextView danmuToggle;
		CheckedTextView commentToggle;
		CheckedTextView praiseToggle;
		TextView fromText;
		TextView pagesText;
		RelativeLayout footerLayout;

		public ThemeViewHolder(View convertView) {
			super(convertView);
			newsList = ((LinearLayout) convertView.findViewById(R.id.news_list));
			coverImage = ((ImageView) convertView.findViewById(R.id.news_pic));
			headerImage = (ImageView) convertView.findViewById(R.id.square_hot_item_headerimg);
			authorText = (TextView) convertView.findViewById(R.id.square_hot_item_author);
			contentText = (TextView) convertView.findViewById(R.id.square_hot_item_content);
			danmuToggle = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_danmu);
			praiseToggle = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_praise);
			commentToggle = (CheckedTextView) convertView.findViewById(R.id.square_hot_item_comment);
			fromText = (TextView) convertView.findViewById(R.id.square_hot_item_from);
			pagesText = (TextView) convertView.findViewById(R.id.tv_square_works_pages);
		}
	}

}
