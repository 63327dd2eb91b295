/*
 * Shows the circles a user has joined in a RecyclerView, one row per ZpJoinedCircleBean. Each row
 * gets an avatar with a circular border, the circle name and a role badge, and a tap passes the
 * row's position and circle id to a JoinedCircleClickListener. The list comes from
 * setJoinedCircles and is read directly by counting, binding and click handling. RecyclerView's
 * create and bind callbacks forward to createItemViewHolder and bindItemView.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class JoinedCircleAdapter extends RecyclerView.Adapter{
	/**
	 * 虫圈点击事件
	 */
	private JoinedCircleClickListener itemClickListener ;
	/**
	 * Held by reference, as given to setJoinedCircles. Until it is set, getItemCount reports 0, so
	 * no row is bound.
	 */
	List<ZpJoinedCircleBean> joinedCircles ;
	
	Context context ;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemView((JoinedCircleViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	public JoinedCircleAdapter(Context context,JoinedCircleClickListener listener) {
		itemClickListener = listener ;
		this.context = context ;
	}

	public JoinedCircleViewHolder createItemViewHolder(ViewGroup parent,
			int viewType) {
		final View itemView = LayoutInflater.from(context).inflate(R.layout.item_jonine, null);
		return new JoinedCircleViewHolder(itemView);
	}


	@SuppressWarnings("deprecation")
	public void bindItemView(JoinedCircleViewHolder holder, final int position) {
		// A null entry skips all view updates, but the row still gets a click listener below.
		ZpJoinedCircleBean bean = joinedCircles.get(position);
		if (bean!=null){
			bean.getCid();

			// The head value is used as a full address, with no base prefix, and is sized to the
			// avatar's layout-param width and height.
			Uri iconUri = Uri.parse(ImageUrlUtils.getSizedImageUrl(bean.getHead(), 
					holder.avatar.getLayoutParams().width , holder.avatar.getLayoutParams().height));
			holder.avatar.setImageURI(iconUri);
			// A null name is replaced by an empty string so a recycled row does not keep another
			// circle's name.
			if (bean.getName() != null) {
				holder.nameText.setText(bean.getName());
			} else {
				holder.nameText.setText("");
			}

			// is_master 1 gives the 圈主 badge on rect_gray_8, 2 gives 小圈主 on rect_gray_14. Any
			// other value hides the badge with INVISIBLE, which keeps its space in the layout.
			if(bean.getIs_master() == 1){
				holder.masterText.setVisibility(View.VISIBLE);
				holder.masterText.setText("圈主");
				holder.masterText.setBackgroundResource(R.drawable.rect_gray_8);
			}else if(bean.getIs_master() == 2){
				holder.masterText.setVisibility(View.VISIBLE);
				holder.masterText.setBackgroundResource(R.drawable.rect_gray_14);
				holder.masterText.setText("小圈主");
			}else{
				holder.masterText.setVisibility(View.INVISIBLE);
			}

			GenericDraweeHierarchyBuilder builder =
					new GenericDraweeHierarchyBuilder(context.getResources());
			RoundingParams roundingParams = RoundingParams.fromCornersRadius(7f);
			roundingParams.setRoundAsCircle(true);
			// The border colour follows the same role values: white by default, #FF8c8C for 1 and
			// #6BC8EE for 2, drawn 2.0f wide on the circle.
			int color = Color.parseColor("#FFFFFF");
			if (bean.getIs_master()==1) {
				color = Color.parseColor("#FF8c8C");
			}else if (bean.getIs_master()==2) {
				color = Color.parseColor("#6BC8EE");
			}
			roundingParams.setBorder(color, 2.0f);
			builder.setRoundingParams(roundingParams);
			holder.avatar.getHierarchy().setRoundingParams(roundingParams) ;
		}

		// The click re-reads the list at the position captured at bind time and calls back only
		// when both the listener and that entry are non-null.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != itemClickListener && joinedCircles.get(position) != null) {
					itemClickListener.onItemClick(v, position,joinedCircles.get(position).getCid());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// Returns 0 for both a null and an empty list, otherwise the list size.
		return joinedCircles ==null ||joinedCircles.size() == 0 ? 0:joinedCircles.size() ;
	}

	public void setJoinedCircles(List<ZpJoinedCircleBean> joinedCircles) {
		this.joinedCircles = joinedCircles;
	}

	class JoinedCircleViewHolder extends RecyclerView.ViewHolder{
		private SimpleDraweeView avatar ;
		private TextView nameText ;
		private TextView masterText ;
		LinearLayout container ;
		public JoinedCircleViewHolder(View itemView) {
			super(itemView);
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
			nameText = (TextView) itemView.findViewById(R.id.cq_name);
			masterText = (TextView) itemView.findViewById(R.id.t_isquan);
			container = (LinearLayout) itemView.findViewById(R.id.ll_item_chongquan);

		}

	}

	/**
	 * Receives the clicked container view, the bound position and the circle's getCid value.
	 */
	public interface JoinedCircleClickListener {
		public void onItemClick(View view,int position,int id) ;
	}
}
