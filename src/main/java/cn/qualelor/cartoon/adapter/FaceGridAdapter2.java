/*
 * Fills a grid with rows that each show the same seven animated images: one from a fixed res URI
 * and six GIF assets under face/chongzi. The backing list only sets how many rows appear and what
 * getItem returns; getView never reads it. Each row's views are inflated once and then reused
 * through a holder stored in the view's tag.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.qualelor.cartoon.R;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class FaceGridAdapter2 extends BaseAdapter {

	private Context context;
	private ArrayList items;
	/**
	 * The list is kept by reference and must be non-null, since getCount calls size on it
	 * directly.
	 */
	public FaceGridAdapter2(Context c,ArrayList its){
		this.context = c;
		this.items = its;		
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
		// Positions double as ids.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FaceViewHolder holder;
		// On first use of a row, the layout is inflated and its seven drawee views are cached in
		// the holder stored as the view's tag; reused rows take the holder back from the tag.
		if(convertView == null){
			holder = new FaceViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.test_layout, null);
			holder.face1 = (SimpleDraweeView)convertView.findViewById(R.id.test1);
			holder.face2 = (SimpleDraweeView)convertView.findViewById(R.id.test2);
			holder.face3 = (SimpleDraweeView)convertView.findViewById(R.id.test3);
			holder.face4 = (SimpleDraweeView)convertView.findViewById(R.id.test4);
			holder.face5 = (SimpleDraweeView)convertView.findViewById(R.id.test5);
			holder.face6 = (SimpleDraweeView)convertView.findViewById(R.id.test6);
			holder.face7 = (SimpleDraweeView)convertView.findViewById(R.id.test7);
			convertView.setTag(holder);
		}else{
			holder = (FaceViewHolder)convertView.getTag();
		}
		Uri uri = null;
		uri = Uri.parse("res://cn.qualelor.cartoon/2130837940");
		// A new controller is built for each of the seven views on every call.
		// setAutoPlayAnimations makes animated images start playing as soon as they load.
		final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(uri)
				.setAutoPlayAnimations(true)
				.build();
		
		Uri uri2 = null;
		// UriUtil.parseUriOrNull yields null instead of throwing when it cannot parse; asset URIs
		// point into the app's assets folder.
		uri2 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_daku.gif");
		final AbstractDraweeController controller2 = Fresco.newDraweeControllerBuilder()
				.setUri(uri2)
				.setAutoPlayAnimations(true)
				.build();
		
		
		Uri uri3 = null;
		uri3 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_jianxiao.gif");
		final AbstractDraweeController controller3 = Fresco.newDraweeControllerBuilder()
				.setUri(uri3)
				.setAutoPlayAnimations(true)
				.build();
		
		
		Uri uri4 = null;
		uri4 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_heixian.gif");
		final AbstractDraweeController controller4 = Fresco.newDraweeControllerBuilder()
				.setUri(uri4)
				.setAutoPlayAnimations(true)
				.build();
		
		
		Uri uri5 = null;
		uri5 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_shuijiao.gif");
		final AbstractDraweeController controller5 = Fresco.newDraweeControllerBuilder()
				.setUri(uri5)
				.setAutoPlayAnimations(true)
				.build();
		
		
		Uri uri6 = null;
		uri6 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_tan.gif");
		final AbstractDraweeController controller6 = Fresco.newDraweeControllerBuilder()
				.setUri(uri6)
				.setAutoPlayAnimations(true)
				.build();
		
		
		Uri uri7 = null;
		uri7 = UriUtil.parseUriOrNull("asset:///face/chongzi/icon_chong_tuxue.gif");
		final AbstractDraweeController controller7 = Fresco.newDraweeControllerBuilder()
				.setUri(uri7)
				.setAutoPlayAnimations(true)
				.build();
		
		
		// Setting a controller replaces whatever controller the reused view held before.
		holder.face1.setController(controller);
		holder.face2.setController(controller2);
		holder.face3.setController(controller3);
		holder.face4.setController(controller4);
		holder.face5.setController(controller5);
		holder.face6.setController(controller6);
		holder.face7.setController(controller7);
		return convertView;
	}
class FaceViewHolder{
	SimpleDraweeView face1,face2,face3,face4,face5,face6,face7;
}
}
