/*
 * Backs an AdapterView of search categories from BaseResourceMapper entries, each row an icon and
 * a name. Rows are reused through a holder kept in the view's tag. The icon address is the base
 * URL from setImageBaseUrl joined to the entry's picture path. The row id is the entry's own id
 * rather than its position.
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
import cn.qualelor.cartoon.api2.BaseResourceMapper;

import java.util.List;

public class SearchCategoryAdapter extends BaseAdapter {
    private Context context;
    private List<BaseResourceMapper> items = null;
    /**
     * This starts empty rather than null, so rows bound before setImageBaseUrl use the picture
     * path alone.
     */
    private String imageBaseUrl = "";

    public SearchCategoryAdapter(Context context, List<BaseResourceMapper> items) {
        this.context = context;
        this.items = items;
    }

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
        // The entry's id is used, so ids follow the data rather than the row position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            holder = new CategoryViewHolder();
            // A new row is inflated with the adapter's context and no parent, and its views are
            // found once here.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_searchcategory, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_categoryIcon);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_categoryName);
            holder.shadowView = (View) convertView.findViewById(R.id.item_categoryShadow);
            // The holder is kept in the view's tag, so a recycled view skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        // A null pic path clears the icon, so a recycled row does not show the previous row's image.
        if (items.get(position).getPicUrl() != null) {
            Uri uri = Uri.parse(this.imageBaseUrl + items.get(position).getPicUrl());
            holder.iconView.setImageURI(uri);
        } else {
            holder.iconView.setImageDrawable(null);
        }
        holder.nameView.setText(items.get(position).getName());
        return convertView;
    }

    public class CategoryViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public View shadowView;
    }
}
