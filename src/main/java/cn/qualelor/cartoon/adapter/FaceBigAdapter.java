/*
 * Fills a grid of emoticons from file names under the app's asset folder, choosing the subfolder
 * by faceType. Each cell shows either a Fresco image with animation autoplay or, for the one
 * delete file name, a plain ImageView holding the delete drawable. The two views swap visibility
 * so that a recycled cell shows only one of them. Every cell also shows the raw file name as its
 * label.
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

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 表情列表GV的适配器
 *
 */
public class FaceBigAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> faceNames ;
	/**
	 * 0 selects the chongzi folder and 1 the chongniang folder; any other value leaves the URI
	 * null.
	 */
	private int faceType;
	
	private static final String TAG = "FaceGVAdapter";
	
	public FaceBigAdapter(List<String> list, Context con, int type) {
		
		this.faceNames = list;
		this.context = con;
		this.faceType = type;
	}
	
	/**
	 * 释放对Context的引用
	 */
	public void clearContext() {
		// After this, getView can no longer inflate a new cell, because LayoutInflater.from needs
		// the context; call it only once the grid stops asking for views.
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
		
		FaceBigViewHolder holder ;

		if(convertView == null) {
			holder = new FaceBigViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.face_big_image, null);
			holder.faceView = (SimpleDraweeView) convertView.findViewById(R.id.face_img);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.delete_face);
			holder.faceText = (TextView) convertView.findViewById(R.id.face_text);

			convertView.setTag(holder);
		} else {
			
			holder = (FaceBigViewHolder) convertView.getTag();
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
		// The delete entry is matched by exact file name, so it is shown even when faceType
		// resolved no URI.
		if (faceNames.get(position).equals("emotion_del_normal.png")) {
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.faceView.setVisibility(View.GONE);
			holder.deleteView.setImageResource(R.drawable.emotion_del_normal);
		}else {
			AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
					.setUri(uri).setAutoPlayAnimations(true).build();
			// FIT_XY stretches the face to fill the cell, ignoring its aspect ratio.
			holder.faceView.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.faceView.setController(controller);
			holder.deleteView.setVisibility(View.GONE);
			holder.faceView.setVisibility(View.VISIBLE);

		}

		holder.faceText.setText(faceNames.get(position));
		
		return convertView;
	}
	
	class FaceBigViewHolder {
		SimpleDraweeView faceView;
		ImageView deleteView;
		TextView faceText;
	}
}
