/*
 * Binds MyChongQuanBean rows from the inherited dataList into a RecyclerView. Each row shows an
 * avatar built from imageBaseUrl plus the bean's head path, the name, and an update-count badge. A
 * tap reports the row position and circle id to a MyChongQuanClickListener. No avatar is requested
 * until setImageBaseUrl has supplied a non-null base.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MyChongQuanBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 重泉adapter
 *
 */
public class MyChongQuanAdapter extends com.arecyclerview.BaseRecyclerAdapter {
	/**
	 * Prefix joined to each bean's head path by plain string concatenation, so any separator
	 * between them must come from one of the two values.
	 */
	String imageBaseUrl ;
	ArrayList<MyChongQuanBean> items ;
	MyChongQuanClickListener onItemClickListener ;
	Context context ;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemView((MyChongQuanViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	public MyChongQuanAdapter(Context context, MyChongQuanClickListener listener) {
		super(context);
		this.onItemClickListener = listener ;
		this.context = context ;

	}

	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	/** item布局View及数据绑定
	 */
	public MyChongQuanViewHolder createItemViewHolder(ViewGroup parent,
			int viewType) {
		// Inflated against the parent with attachToRoot false, so the item's XML layout params are
		// kept and RecyclerView attaches the view itself.
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_mychongquan, parent,false);
		return new MyChongQuanViewHolder(itemView);
	}

	
	@SuppressWarnings("deprecation")
	public void bindItemView(MyChongQuanViewHolder holder, final int position) {
		MyChongQuanBean bean = (MyChongQuanBean) dataList.get(position);
		if (dataList!=null && dataList.get(position) != null) {
			String imageUrl = ((MyChongQuanBean) dataList.get(position)).getHead();
			// The avatar is skipped when either the head path or the base is null, and the joined
			// address is then sized to the avatar's layout width and height.
			if (imageUrl !=null && imageBaseUrl != null) {
				imageUrl = ImageUrlUtils.getSizedImageUrl(imageBaseUrl + imageUrl, 
						holder.avatar.getLayoutParams().width , holder.avatar.getLayoutParams().height) ;
				holder.avatar.setImageURI(Uri.parse(imageUrl)); //头像
			}
			if (((MyChongQuanBean) dataList.get(position)).getName() != null) {
				holder.nameText.setText(((MyChongQuanBean) dataList.get(position)).getName()); //名称
			}
			// A count of "0" hides the badge. Otherwise the text length picks the shape, for
			// example "7" uses shape_blue and "15" uses shape_blue_big, and the badge is shown. A
			// null count leaves the badge as it was.
			String update = ((MyChongQuanBean) dataList.get(position)).getUp_num(); //更新数
			if (update !=null) {
				if ("0".equals(update)) {
					holder.upCountText.setVisibility(View.GONE);
				}else {
					if (update.length() >= 2) {
						holder.upCountText.setBackgroundResource(R.drawable.shape_blue_big);
					}else {
						holder.upCountText.setBackgroundResource(R.drawable.shape_blue);
					}
					holder.upCountText.setText(update);
					holder.upCountText.setVisibility(View.VISIBLE);
				}
			}
			// The listener is attached only for a non-null bean. At click time it reads getCid
			// from dataList at the position captured during bind.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener !=null) {//对外提供监听
						onItemClickListener.onItemClick(v, position,((MyChongQuanBean) dataList.get(position)).getCid());
					}
				}
			});
		}
	}


	class MyChongQuanViewHolder extends RecyclerView.ViewHolder{
		SimpleDraweeView avatar ;
		TextView nameText ;
		TextView upCountText ;
		RelativeLayout itemLayout ;
		public MyChongQuanViewHolder(View view) {
			super(view);
			avatar = (SimpleDraweeView)view.findViewById(R.id.iv_qz);
			nameText = (TextView)view.findViewById(R.id.tv_name);
			upCountText = (TextView)view.findViewById(R.id.tv_num);
			itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
		}
	}

	/**
	 * 重泉item点击事件接口
	 */
	public interface MyChongQuanClickListener{
		/**
		 * Called with the clicked row view, its bound position and the bean's getCid value.
		 */
		public void onItemClick(View view,int position,int id) ;
	}

}
