/*
 * Lists the circles a user has joined, drawing each MyJoinCircleBean from the inherited dataList
 * in one of two modes fixed at construction. In normal mode a row shows rank, the tickets needed
 * to pass the row above and the ticket count, and a tap reports the circle id to an
 * OnCircleClickListener. In edit mode those parts are hidden and a checkbox is shown instead. A
 * tap then notifies an OnSelectListener and records a single selectedPosition, which
 * getSelectedBean later reads back. Avatars load only once setImageBaseUrl has given a non-null
 * base.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 重泉列表adapter
 */
public class MyJoinCircleAdapter extends com.arecyclerview.BaseRecyclerAdapter {
	/**
	 * true:可对列表进行操作
	 * false:仅可点击进入详情页面
	 */
	private boolean editMode ;

	/**
	 * editMode has no setter, so switching modes needs a new adapter.
	 */
	public MyJoinCircleAdapter(Context context,boolean editMode) {
		super(context);
		this.editMode = editMode ;
	}

	/**
	 * Prefix joined to each bean's head_url. While it is null, no avatar is requested.
	 */
	private String imageBaseUrl;

	OnCircleClickListener circleClickListener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemView((MyJoinCircleViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	/** item布局View及数据绑定
	 */
	public MyJoinCircleViewHolder createItemViewHolder(ViewGroup parent,
			int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_chongquanlist, parent,false);
		return new MyJoinCircleViewHolder(itemView);
	}

	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	public void bindItemView(final MyJoinCircleViewHolder holder, final int position) {
		// Edit mode hides rank, progress text and ticket label, and shows the checkbox reflecting
		// the bean's isSelect flag.
		if (editMode) {
			holder.rankLayout.setVisibility(View.GONE);
			holder.contentText.setVisibility(View.GONE);
			holder.ticketText.setVisibility(View.GONE);
			holder.selectCheckBox.setVisibility(View.VISIBLE);
			holder.selectCheckBox.setChecked(((MyJoinCircleBean) dataList.get(position)).isSelect());
		}else {
			holder.rankLayout.setVisibility(View.VISIBLE);
			int rankNumber = ((MyJoinCircleBean) dataList.get(position)).getRank_num();
			// Ranks 1 to 3 show a medal drawable in place of the number. Any other rank, for
			// example 7, shows the text "7" with the icon hidden.
			if (rankNumber ==1) {//排名icon
				holder.rankNumberText.setVisibility(View.GONE);
				holder.rankIcon.setVisibility(View.VISIBLE);
				holder.rankIcon.setBackgroundResource(R.drawable.circle_rank_1);
				holder.divider.setVisibility(View.VISIBLE);
			}else if (rankNumber == 2) {
				holder.rankNumberText.setVisibility(View.GONE);
				holder.rankIcon.setVisibility(View.VISIBLE);
				holder.rankIcon.setBackgroundResource(R.drawable.circle_rank_2);
				holder.divider.setVisibility(View.VISIBLE);
			}else if (rankNumber == 3) {
				holder.rankNumberText.setVisibility(View.GONE);
				holder.rankIcon.setVisibility(View.VISIBLE);
				holder.rankIcon.setBackgroundResource(R.drawable.circle_rank_3);
				// The divider under rank 3 is hidden only when dataList holds three or fewer entries, so
				// a three-row list ends without a trailing line.
				if (dataList.size() > 3) {
					holder.divider.setVisibility(View.VISIBLE);
				}else {
					holder.divider.setVisibility(View.GONE);
				}
			}else{
				holder.rankNumberText.setVisibility(View.VISIBLE);
				holder.rankIcon.setVisibility(View.GONE);
				holder.divider.setVisibility(View.VISIBLE);
				holder.rankNumberText.setText(""+rankNumber);
			}
			// A count of 0 shows 暂为本周第一. Otherwise, for example 25, it shows 超过上一名还需25虫票.
			int pieceCount = ((MyJoinCircleBean) dataList.get(position)).getCount();//领先一名需要虫票
			holder.contentText.setVisibility(View.VISIBLE);
			if (pieceCount==0) {
				holder.contentText.setText("暂为本周第一");
			}else {
				holder.contentText.setText("超过上一名还需"+pieceCount+"虫票");
			}
			holder.ticketCountText.setText(""+((MyJoinCircleBean) dataList.get(position)).getTicket_num());
			holder.ticketText.setVisibility(View.VISIBLE);
		}
		// The avatar's tag stores the last head_url loaded into it, so rebinding a holder to the
		// same path does not request the image again. A different or untagged path triggers a new
		// sized load.
		if (imageBaseUrl != null && ((MyJoinCircleBean) dataList.get(position)).getHead_url() != null &&
				!((MyJoinCircleBean) dataList.get(position)).getHead_url().equals(holder.avatar.getTag())) {//头像
			Uri iconUri = Uri.parse(ImageUrlUtils.getSizedImageUrl(imageBaseUrl + ((MyJoinCircleBean) dataList.get(position)).getHead_url(), 
					holder.avatar.getLayoutParams().width , holder.avatar.getLayoutParams().height));
			holder.avatar.setImageURI(iconUri);
			holder.avatar.setTag(((MyJoinCircleBean) dataList.get(position)).getHead_url());
		}
		holder.nameText.setText(((MyJoinCircleBean) dataList.get(position)).getCircle_name());//名称
		// The listener captures the position from bind time, and the click uses that index into dataList.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told first, with the previous selectedPosition, which may still
				// be -1, and the full list. Only afterwards is selectedPosition moved. This code
				// only flags the new bean and checks this row's box.
				if (editMode) {
					if (selectListener != null) {
						selectListener.onSelect(position, selectedPosition,dataList);
					}
					// Tapping the row that is already selected changes no state after the listener
					// call.
					if (selectedPosition != position ) {
						selectedPosition = position ;
						((MyJoinCircleBean) dataList.get(selectedPosition)).setIs_select(true);
						holder.selectCheckBox.setChecked(true);
					}
				}else {
					if (circleClickListener !=null) {
						circleClickListener.onCircleClick(position, ((MyJoinCircleBean) dataList.get(position)).getCircle_id());
					}
				}
			}
		});
	}

	/**
	 * 存储选中的序号，只能选中一个
	 */
	private int selectedPosition = -1 ;

	/**
	 * Only stores the index. No bean flag or checkbox is changed, and views update on their next
	 * bind.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * 获取选中的对象
	 */
	public MyJoinCircleBean getSelectedBean(){
		// Returns null while selectedPosition is negative. Otherwise it writes the index into the
		// bean through setPos, and an index at or beyond dataList's size throws.
		MyJoinCircleBean ret = null ;
		// The default of -1 keeps the result null until a row is selected or an index is set.
		if (selectedPosition >=0) {
			ret = (MyJoinCircleBean) dataList.get(selectedPosition);
		}
		if(ret !=null) {
			ret.setPos(selectedPosition);
		}
		return ret ;
	}

	/**
	 * Used only in normal mode. Edit-mode taps go to the OnSelectListener instead.
	 */
	public void setOnCircleClickListener(OnCircleClickListener circleClickListener) {
		this.circleClickListener = circleClickListener;
	}

	/**
	 * Looks up each sub-view once by id. selectCheckBox is public, so code outside the adapter can
	 * read or change it.
	 */
	public class MyJoinCircleViewHolder extends RecyclerView.ViewHolder{
		TextView rankNumberText ; //排名
		SimpleDraweeView avatar ;
		TextView nameText ;
		TextView contentText ;
		TextView ticketCountText ; //虫票数量
		ImageView rankIcon ;
		TextView ticketText ;
		RelativeLayout rankLayout ;
		RelativeLayout itemLayout ;
		public CheckBox selectCheckBox ;
		View divider ;
		public MyJoinCircleViewHolder(View view){
			super(view); 

			rankNumberText = (TextView)view.findViewById(R.id.tv_ranknumber);
			avatar  = (SimpleDraweeView)view.findViewById(R.id.iv_cqimage);
			nameText = (TextView)view.findViewById(R.id.tv_cqname);
			contentText = (TextView)view.findViewById(R.id.tv_cqcontent);
			ticketCountText = (TextView)view.findViewById(R.id.tv_chongpiao);
			rankIcon = (ImageView)view.findViewById(R.id.iv_ranknumber);
			ticketText = (TextView)view.findViewById(R.id.tv_ticket);
			rankLayout = (RelativeLayout)view.findViewById(R.id.rl_num);
			itemLayout = (RelativeLayout)view.findViewById(R.id.rl_item);
			divider = view.findViewById(R.id.chongquan_line);
			selectCheckBox = (CheckBox)view.findViewById(R.id.icon_select);
		}
	}

	public interface OnCircleClickListener{
		/**
		 * @param position 第几个listview点击此按钮
		 * @param id 当前点击的circle 对应id 
		 */

		public void onCircleClick(int position ,int id );
	}

	/**
	 * Called on every edit-mode tap, including a tap on the row already selected.
	 */
	private OnSelectListener selectListener;
	public void setOnSelectListener(OnSelectListener listener) {
		this.selectListener = listener ;
	}

	public interface OnSelectListener{
		/**
		 * @param position 当前选中的
		 * @param lastSelect 前一个选中的:此次点击选中的是第一个时可能为-1
		 * @param bs 列表的数据
		 */
		public void onSelect(int position,int lastSelect,List<MyJoinCircleBean> bs);
	}
}
