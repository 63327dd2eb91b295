/*
 * Fills a grid of emoticon cells, each a Fresco view loading an image from an asset subfolder
 * chosen by faceType, plus a label with the raw file name. Views are reused through
 * FaceViewHolder. A new controller is built on every bind, so a recycled cell always switches to
 * the current position's image.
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

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 表情列表GV的适配器
 *
 */
public class FaceGridAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> faceNames ;
	/**
	 * 0 selects chongzi and 1 chongniang; any other value leaves the URI null for every cell.
	 */
	private int faceType;
	
	private static final String TAG = "FaceGVAdapter";
	
	public FaceGridAdapter(List<String> list, Context con, int type) {
		
		this.faceNames = list;
		this.context = con;
		this.faceType = type;
	}
	
	/**
	 * 释放对Context的引用
	 */
	public void clearContext() {
		// Once the context is cleared, a bind that needs a new cell cannot inflate one, so drop it
		// only after the grid is done.
		this.context = null;
	}

	@Override
	public int getCount() {
		return faceNames.size();
	}
	
	@Override
	public Object getItem(int position) {
		return faceNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		FaceViewHolder holder ;

		if(convertView == null) {
			holder = new FaceViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.face_image, null);
			holder.faceView = (SimpleDraweeView) convertView.findViewById(R.id.face_img);
			holder.faceText = (TextView) convertView.findViewById(R.id.face_text);
			
			convertView.setTag(holder);
		} else {
			
			holder = (FaceViewHolder) convertView.getTag();
		}
		/* 得到当前列表项目的资源URI */
		Uri uri = null;
		switch (this.faceType) {
		case 0:
			uri = UriUtil.parseUriOrNull("asset:///face/chongzi/"+faceNames.get(position));
			break;
		case 1:
			uri = UriUtil.parseUriOrNull("asset:///face/chongniang/"+faceNames.get(position));
		default:
			break;
		}

		// Autoplay starts an animated image such as a GIF as soon as it loads, with no tap needed.
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(uri).setAutoPlayAnimations(true).build();

		/* 加载显示GIF */
		holder.faceView.setController(controller);
		holder.faceText.setText(faceNames.get(position));
		
		return convertView;
	}
	
	class FaceViewHolder {
		SimpleDraweeView faceView;
		TextView faceText;
	}
}
