/*
 * Lists template images for selection, each with a label under the image. getView reuses a holder
 * kept in the row's tag and labels row 0 as the blank page and every other row by its index.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

public class TemplateAdapter extends BaseAdapter{
	private Context context;
	// 图片ID
	private int[] templateImages;

	public TemplateAdapter(Context context, int[] templateImages) {
		this.context = context;
		this.templateImages = templateImages;
	}

	@Override
	public int getCount() {
		return templateImages.length;
	}

	@Override
	public Object getItem(int position) {
		// The int resource id is returned boxed as an Integer.
		return templateImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TemplateHolder holder = null;
		// A new row inflates the layout and caches its two views in a holder; a recycled row reads
		// the holder from its tag.
		if (convertView == null) {
			holder = new TemplateHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.template_list_item, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.template_list_item_img);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.template_list_item_content);
			convertView.setTag(holder);
		} else {
			holder = (TemplateHolder)convertView.getTag();
		}
		holder.image.setImageResource(templateImages[position]);
		// Position 0 is always labeled 空白页; other rows get 模板 plus the index, so position 3 shows
		// 模板3.
		if(position == 0){
			holder.contentText.setText("空白页");
		}else{
			holder.contentText.setText("模板"+position);
		}
		return convertView;
	}

	class TemplateHolder {
		ImageView image;
		TextView contentText;
		TextView extraText;
	}

}
