/*
 * Binds contribution ranking entries, held in the dataList inherited from BaseRecyclerAdapter,
 * into item_contribute_rank_list rows. Ranks 1 to 3 are drawn as medal images and any other rank
 * as number text; each row also shows the avatar, an optional auth badge, the nickname and the
 * count of tickets used. Tapping the avatar opens that user's personal home page, reading the user
 * from dataList when the tap happens.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ContributeItemBean;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;

import com.arecyclerview.BaseRecyclerAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

public class RankAdapter extends BaseRecyclerAdapter<ContributeItemBean> {

	Context context;

	public RankAdapter(Context context) {
		// The base class receives the context too; this copy is used for inflating rows and
		// starting activities.
		super(context);
		this.context = context;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		// The second argument is RecyclerView's view type and does not change the layout.
		return createRankHolder(parent, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
		bindRankItem((RankViewHolder) holder, position);
	}

	
	public RankViewHolder createRankHolder(ViewGroup viewGroup,
			int itemType) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_contribute_rank_list, viewGroup, false);
		return new RankViewHolder(view);
	}
	public void bindRankItem(RankViewHolder holder,
							 final int position) {
		// With a null or empty list the holder is left as it was and nothing is bound.
		if(dataList==null || dataList.size()==0){
			return;
		}
		int rankId = dataList.get(position).getRank_id();
		// Each rank gets exactly one visible indicator: rank 2 hides the number and shows
		// iv_fans_2, while rank 4 hides the icon and shows the text "4".
		if (rankId==1) {
			holder.rankView.setVisibility(View.GONE);
			holder.rankIcon.setVisibility(View.VISIBLE);
			holder.rankIcon.setBackgroundResource(R.drawable.iv_fans_1);
		}else if (rankId==2) {
			holder.rankView.setVisibility(View.GONE);
			holder.rankIcon.setVisibility(View.VISIBLE);
			holder.rankIcon.setBackgroundResource(R.drawable.iv_fans_2);
		}else if (rankId==3) {
			holder.rankView.setVisibility(View.GONE);
			holder.rankIcon.setVisibility(View.VISIBLE);
			holder.rankIcon.setBackgroundResource(R.drawable.iv_fans_3);
		}else {
			holder.rankView.setVisibility(View.VISIBLE);
			// Concatenating with "" makes a String; passing the int to setText would look it up as
			// a string resource id.
			holder.rankView.setText(rankId+"");
			holder.rankIcon.setVisibility(View.GONE);
		}
		String headUrl = dataList.get(position).getHead();
		// The avatar is only set when a head URL exists; with null the view keeps whatever image
		// it last showed.
		if (headUrl != null) {
			Uri uri = Uri.parse(headUrl);
			holder.avatar.setImageURI(uri);
		}
		if (dataList.get(position).getUser_auth_url()!=null) {
			holder.authorImage.setImageURI(Uri.parse(dataList.get(position).getUser_auth_url()));
		}
		holder.avatar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The listener reads dataList at click time by the captured position, so the user
				// opened is whoever is at that position then.
				if (dataList==null || dataList.get(position)==null) {
					return;
				}
				Intent intent = new Intent(context,PersonalNewHomeActivity.class);
				intent.putExtra("targetid", dataList.get(position).getUserid());
				context.startActivity(intent);
			}
		});
		holder.nameView.setText(dataList.get(position).getNickname());
		// The ticket count is also turned into a String so setText does not read it as a resource
		// id.
		holder.ticketView.setText(""+dataList.get(position).getUse_ticket());
	}
	class RankViewHolder extends RecyclerView.ViewHolder {
		SimpleDraweeView avatar;
		ImageView rankIcon;
		TextView rankView;
		TextView nameView;
		TextView contentView;
		TextView ticketView;
		SimpleDraweeView authorImage;

		public RankViewHolder(View itemView) {
			super(itemView);
			rankView = (TextView) itemView.findViewById(R.id.tv_ranknumber);
			nameView = (TextView) itemView.findViewById(R.id.tv_cqname);
			contentView = (TextView) itemView.findViewById(R.id.tv_cqcontent);
			// The content line is hidden once when the holder is built; binding never shows it
			// again.
			contentView.setVisibility(View.GONE);
			ticketView = (TextView) itemView.findViewById(R.id.tv_chongpiao);
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_cqimage);
			rankIcon = (ImageView) itemView.findViewById(R.id.iv_ranknumber);
			authorImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
		}
	}
}
