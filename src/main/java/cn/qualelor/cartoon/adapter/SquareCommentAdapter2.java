/*
 * Binds SquareCommentInfo entries to list rows showing the avatar, user name, level icon, content
 * with inline gifs, formatted time, an author badge, a floor label depending on mode, and a
 * background set by read state. Rows cache their child views in a holder stored as the view tag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.SquareCommentInfo;
import cn.qualelor.cartoon.widget.giftext.GifTextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class SquareCommentAdapter2 extends BaseAdapter {
	private Context context;
	private List<SquareCommentInfo> comments;
	/**
	 * Picks how the floor label is shown: modeFloor (0) sets the floor-number text and modeRead
	 * (1) hides the label; the mode is fixed at construction, so every row takes the same branch.
	 */
	private int mode;
	int modeFloor =0;
	int modeRead=1;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param comments
	 */
	public SquareCommentAdapter2(Context context,int mode,List<SquareCommentInfo> comments) {
		this.mode = mode;
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = AppUtils
					.getLayoutInflater(context);
			convertView = layoutInflater.inflate(
					R.layout.square_comment_list_item, null);
			SquareCommentViewHolder commentHolder = new SquareCommentViewHolder();
			commentHolder.headImage = (SimpleDraweeView) convertView
					.findViewById(R.id.head_img);
			commentHolder.contentView = (GifTextView) convertView
					.findViewById(R.id.reply_content);
			commentHolder.nameView = (TextView) convertView
					.findViewById(R.id.name_txt);
			commentHolder.timeView = (TextView) convertView
					.findViewById(R.id.time_txt);
			commentHolder.deleteView = convertView
					.findViewById(R.id.delete_comment);
			commentHolder.reportView = convertView
					.findViewById(R.id.report_comment);
			commentHolder.authorImage = (ImageView) convertView
					.findViewById(R.id.author_img);
			commentHolder.levelImage = (ImageView) convertView
					.findViewById(R.id.level_img);
			commentHolder.floorView = (TextView) convertView.findViewById(R.id.floor_num);
			commentHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_rellayout);
			convertView.setTag(commentHolder);
		}
		SquareCommentViewHolder commentHolder = null;
		commentHolder = (SquareCommentViewHolder) convertView
				.getTag();
		final SquareCommentInfo item = comments.get(position);

		Uri uri = Uri.parse(item.getHead());
		commentHolder.headImage.setImageURI(uri);
		commentHolder.nameView.setText(StringUtils.nullToEmpty(item
				.getUsername()));
		// Any mode other than 0 or 1 leaves the floor label as the layout or a reused row left it.
		if(mode==modeFloor){
			commentHolder.floorView.setText("第 "+item.getM_floor_id()+" 楼");
		}else if(mode==modeRead){
			commentHolder.floorView.setVisibility(View.GONE);
		}
		// getUser_lv_title() must not be null; its getVIP() value is used directly as a drawable
		// resource id.
		commentHolder.levelImage.setImageResource(item.getUser_lv_title().getVIP());
		//回复内容
		commentHolder.contentView.insertGif(StringUtils.nullToEmpty(item
				.getContent())); 

		String timeS = CartoonHelper.formatTimestamp(item.getCreat_at(), true);
		commentHolder.timeView.setText(timeS);
		// User type 2 shows the author badge and any other value hides it.
		if (item.getUser_type() == 2)
			commentHolder.authorImage.setVisibility(View.VISIBLE);
		else
			commentHolder.authorImage.setVisibility(View.GONE);
		
		// Read state 1 gets the notice background colour and any other value gets white; both
		// branches set the colour so reused rows do not keep the old one.
		if(item.getRead_state()==1){
			commentHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.system_notice_bg_color));
		}else{
			commentHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}

	/**
	 * Holds the views found once per inflated row; the delete and report views are looked up but
	 * given no handlers in this adapter.
	 */
	private class SquareCommentViewHolder {
		public SimpleDraweeView headImage;
		public GifTextView contentView;
		public TextView nameView;
		public TextView timeView;
		public TextView floorView;
		public View deleteView;
		public View reportView;
		public ImageView authorImage;
		public RelativeLayout itemLayout;
		public ImageView levelImage;
	}
}
