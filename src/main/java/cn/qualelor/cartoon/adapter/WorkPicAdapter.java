/*
 * Shows WorkPic thumbnails, each loaded from baseUrl followed by the thumb name with "_s" inserted
 * before its extension; setData supplies both, and until it is called the list is empty.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.WorkPic;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class WorkPicAdapter extends BaseAdapter{
	Context context;
	ArrayList<WorkPic> pics;
	String baseUrl;
	public WorkPicAdapter(Context context){
		this.context = context;
	}
	public void setData(ArrayList<WorkPic> pics,String baseUrl){
		this.pics = pics;
		this.baseUrl = baseUrl;
	}
	@Override
	public int getCount() {
		return null == pics ? 0 : pics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and the recycled convertView is replaced.
		LayoutInflater inflater = LayoutInflater.from(context);
		convertView = inflater.inflate(R.layout.item_square_image,null);
		SimpleDraweeView iv = (SimpleDraweeView) convertView.findViewById(R.id.iv);
		iv.setImageURI(Uri.parse(baseUrl+toSmallThumb(pics.get(position).getThumb())));
		return convertView;
	}

	/**
	 * The name needs at least one dot; only the parts before the first dot and between the first
	 * and second dots are kept, so "a.jpg" becomes "a_s.jpg".
	 */
	private String toSmallThumb(String src){
		String[] strs = src.split("\\.");
		return strs[0]+"_s"+"."+strs[1];
	}
}
