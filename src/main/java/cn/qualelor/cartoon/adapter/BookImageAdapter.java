/*
 * Shows book images as thumbnails, loading each through the app's shared image loader with display
 * options fetched once in the constructor. setImages supplies the entries together with the base
 * URL that their relative paths are appended to.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.BookImageBean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class BookImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BookImageBean> images;
	private DisplayImageOptions displayOptions;
	private String baseUrl;
	
	public BookImageAdapter(Context context) {
		this.context = context;
		displayOptions = AppContext.getDisplayOptions(this.context);
	}

	@Override
	public int getCount() {
		if (images != null) {
			return images.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * baseUrl is joined by plain string concatenation, so a null base yields a URL beginning with
	 * "null".
	 */
	public void setImages(ArrayList<BookImageBean> images, String baseUrl) {
		this.images = images;
		this.baseUrl = baseUrl;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		convertView = LayoutInflater.from(this.context).inflate(R.layout.item_bookimage, null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_item);
		AppContext appContext = AppUtils.getAppContext(this.context);
		// The entry's path is appended to baseUrl, and CartoonHelper.insertPathSuffix is applied
		// with "_s" before the image is loaded.
		String url = CartoonHelper.insertPathSuffix(this.baseUrl + images.get(position).getUrl(), "_s");
		System.out.println("url---" + url);
		appContext.getImageLoader().displayImage(url, iv, displayOptions);
		return convertView;
	}

}
