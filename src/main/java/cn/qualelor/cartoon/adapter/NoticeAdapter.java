/*
 * Adapter for notice rows built from WorkInfo items. getView inflates the notice layout once per
 * new row and keeps its views in a NoticeHolder stored as the tag. On every call it then recolours
 * the row and refills it from the item at that position. Title, content and image come from
 * WorkInfo fields, and the date comes from formatDate.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.WorkInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	private Context context;
	private List<WorkInfo> notices;

	public NoticeAdapter(Context context, List<WorkInfo> worksInfos) {
		this.context = context;
		this.notices = worksInfos;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh view is inflated and tagged here. After this block, the holder for both new
		// and recycled views is read back from the tag.
		if (convertView == null) {
			convertView = AppUtils.getInflater(context).inflate(
					R.layout.notice_item, null);
			NoticeHolder holder = new NoticeHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.push_title);
			holder.dateText = (TextView) convertView
					.findViewById(R.id.push_date);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.push_content);
			holder.imageView = (SimpleDraweeView) convertView
					.findViewById(R.id.push_img);
			holder.container=(LinearLayout) convertView.findViewById(R.id.relay);
			convertView.setTag(holder);
		}
		NoticeHolder holder = (NoticeHolder) convertView.getTag();
		WorkInfo info = notices.get(position);
		// Read state sets the colours. A nonzero status with a page count other than 1 uses the
		// three notice colours; any other case uses the single read colour for all three texts.
		// For example, status 1 with page count 3 gets the notice colours, while status 1 with
		// page count 1 gets the read colour.
		if (info.getStatus()!= 0&&info.getPageCount()!=1) {
			holder.titleText.setTextColor(context.getResources().getColor(R.color.system_notice_title_color));
			holder.dateText.setTextColor(context.getResources().getColor(R.color.system_notice_time_color));	
			holder.contentText.setTextColor(context.getResources().getColor(R.color.system_notice_content_color));	
		}else{	
			holder.titleText.setTextColor(context.getResources().getColor(R.color.system_notice_text_read_color));
			holder.dateText.setTextColor(context.getResources().getColor(R.color.system_notice_text_read_color));
			holder.contentText.setTextColor(context.getResources().getColor(R.color.system_notice_text_read_color));
		}
		// The title comes from getCoverPath, and the content comes from getPreviewPath passed
		// through toDisplayText.
		holder.titleText.setText(info.getCoverPath());
		holder.dateText.setText(formatDate(info.getUpdateTime()));
		holder.contentText.setText(StringUtils.toDisplayText(info.getPreviewPath()));
		
	  if (info.getAuthor()!=null) {
		  // The image URI joins theme and author. With a null author the image is cleared so a
		  // recycled row shows no old image.
		  Uri uri=Uri.parse(info.getTheme()+info.getAuthor());
		  holder.imageView.setImageURI(uri);
	   } else {
		  holder.imageView.setImageURI((Uri) null);
	   }		
		
		return convertView;
	}
	
	/**
	 * Takes a time in seconds and scales it to milliseconds for Date, then formats it as
	 * year-month-day in the default time zone. For example, 86400 becomes 86,400,000 ms, one day
	 * after the epoch. A new formatter is built on each call.
	 */
	public String formatDate(long date){
		Date time = new Date(date*1000);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(time);
	}

	private class NoticeHolder {
		public TextView titleText;
		public TextView dateText;
		public TextView contentText;
		public SimpleDraweeView imageView;
		public LinearLayout container;
	}

}
