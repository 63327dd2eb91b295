/*
 * Shows novel categories in an AdapterView, each row an icon and a label name from a Categroyinfo.
 * The icon address is the base URL joined to the item's picture path; that URL comes from the
 * constructor or from setImageBaseUrl. The row id is the item's label id. Holders are kept in each
 * view's tag, so recycled rows skip the view lookups.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.Categroyinfo;

import java.util.List;

public class SearchNovelCategoryAdapter extends BaseAdapter {
	private Context context;
	private List<Categroyinfo> items = null;
	private String imageBaseUrl;

	public SearchNovelCategoryAdapter(Context context,
			List<Categroyinfo> items, String imageBaseUrl) {
		this.context = context;
		this.items = items;
		this.imageBaseUrl = imageBaseUrl;
	}

	/**
	 * The new base URL applies to rows bound from then on. Rows already shown keep their icons
	 * until they are rebound.
	 */
	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The label id serves as the row id, so ids follow the category rather than its position.
		return items.get(position).getLabel_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchNovelCategoryViewHolder holder;
		if (convertView == null) {
			holder = new SearchNovelCategoryViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.item_searchnovelcategory, null);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_categoryIcon);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_categoryName);
			convertView.setTag(holder);
		} else {
			holder = (SearchNovelCategoryViewHolder) convertView.getTag();
		}
		// No separator is inserted, so base "img/" and path "7.png" give "img/7.png". The icon is
		// set on every bind, which replaces a recycled row's old image.
		Uri uri = Uri.parse(this.imageBaseUrl
				+ items.get(position).getPic_url());
		holder.iconView.setImageURI(uri);
		holder.nameView.setText(items.get(position).getLabelname());
		return convertView;
	}

	public class SearchNovelCategoryViewHolder {
		public ImageView iconView;
		public TextView nameView;
	}

}
