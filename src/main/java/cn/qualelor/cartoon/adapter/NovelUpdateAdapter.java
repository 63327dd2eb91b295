/*
 * Adapter for a list of recently updated novels. getView inflates the update item layout for new
 * rows and caches five views in a NovelUpdateHolder tag. It then fills the cover, label, title,
 * description and flag from the NovelDetailInfo at that position. The label is parsed from the
 * show_label JSON text, and the flag view is hidden when show_str is empty.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NovelUpdateAdapter extends BaseAdapter {
	private List<NovelDetailInfo> novels;
	private Context context;

	public NovelUpdateAdapter(List<NovelDetailInfo> novels, Context context) {
		this.novels = novels;
		this.context = context;
	}

	@Override
	public int getCount() {

		return novels.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list. When items are present, an out-of-range position still
		// throws from List.get.
		return novels.size() == 0 ? null : novels.get(position);

	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NovelUpdateHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.new_update_item_layout, null);
			holder = new NovelUpdateHolder();
			holder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_zjgx);
			holder.labelText = (TextView) convertView.findViewById(R.id.lable_txt);
			holder.titleText = (TextView) convertView.findViewById(R.id.title_txt);
			holder.flagText = (TextView) convertView.findViewById(R.id.flag_txt);
			holder.descText = (TextView) convertView.findViewById(R.id.item_des);
			convertView.setTag(holder);
		} else {
			holder = (NovelUpdateHolder) convertView.getTag();
		}
		NovelDetailInfo novInfo = novels.get(position);
		// show_label is a JSON array of arrays, and the label is the second element of the first
		// inner array: [["x","y"]] shows "y". A parse error is only logged and the label stays
		// empty.
		holder.labelText.setText("");
		if (novInfo.getShow_label()!=null&&!novInfo.getShow_label().equals("")) {
			try {
				JSONArray outerArray = new JSONArray(novInfo.getShow_label());
				if (outerArray != null) {
					if (outerArray.length() != 0) {
						JSONArray innerArray = outerArray.getJSONArray(0);
						if (innerArray != null) {
							// A first inner array with fewer than two entries, such as [["x"]],
							// leaves the label blank, and an empty outer array [] does the same.
							if (innerArray.length() >= 2) {
								String flag=innerArray.getString(1);
								holder.labelText.setText(flag);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		// Unlike the label and flag, the thumb is used without a null check, so each item needs a
		// thumb string.
		Uri uri = Uri.parse(novInfo.getThumb());
		holder.coverImage.setImageURI(uri);
		holder.titleText.setText(novInfo.getTitle()+"");
		holder.descText.setText(novInfo.getDescription()+"");
		// A null flag string is treated as empty, so the view is hidden for null or an empty
		// string.
		String showStr = novInfo.getShow_str() == null ? "" : novInfo.getShow_str();
		holder.flagText.setText(showStr);
		if (StringUtils.isEmpty(showStr)) {
			holder.flagText.setVisibility(View.GONE);
		} else {
			holder.flagText.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public class NovelUpdateHolder {
		SimpleDraweeView coverImage;
		TextView labelText;
		TextView titleText;
		TextView flagText;
		TextView descText;
	}
}
