/*
 * Shows novel categories in a RecyclerView, each row an icon and a label name taken from the
 * inherited dataList. The icon address joins the host set through setSrcHost with the item's
 * picture path. setSrcHost therefore has to run before rows bind, or the address starts with the
 * text null. Row taps go to the inherited item click listener, if one is set, with the position,
 * the item and the holder.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arecyclerview.BaseListAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.Categroyinfo;

public class NovelCategoryAdapter
		extends BaseListAdapter<Categroyinfo, NovelCategoryAdapter.NovelCategoryViewHolder> {
	private Context context;
	private String imageBaseUrl;

	/**
	 * Prefix for each icon URL. It is read at bind time, so a change only shows on rows bound
	 * afterwards.
	 */
	public void setSrcHost(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	public NovelCategoryAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public NovelCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_searchnovelcategory, parent,
				false);
		return new NovelCategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final NovelCategoryViewHolder holder, final int position) {
		// Plain concatenation with no separator added: host "img/" and path "a.png" give
		// "img/a.png".
		Uri uri = Uri.parse(imageBaseUrl + dataList.get(position).getPic_url());
		holder.iconView.setImageURI(uri);
		holder.nameView.setText(dataList.get(position).getLabelname());
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getOnItemClickListener() != null) {
					// The position captured at bind time is passed, so it names the row as it was
					// when last bound.
					getOnItemClickListener().onItemClick(position, dataList.get(position),holder);
				}

			}
		});
	}

	public class NovelCategoryViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconView;
		public TextView nameView;

		public NovelCategoryViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.item_categoryIcon);
			nameView = (TextView) itemView.findViewById(R.id.item_categoryName);
		}
	}
}
