/*
 * Renders a row of contributor avatars for one circle's ranking, framing the top three positions
 * and the current user's own entry. setData supplies the user list and the current user, and
 * setCircleId the circle id; neither calls any notify method. Binding sets the avatar, the "mine"
 * label, the author badge and a frame whose visibility and background depend first on the user
 * match and then on the position. Every row's tap records a tracking event and opens
 * ContributeRankActivity with the circle id.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.ContributeItemBean;
import cn.qualelor.cartoon.ui.newsquare.ContributeRankActivity;
import cn.qualelor.cartoon.util2.EventTracker;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContributeRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Set only through setData and null until then, which getItemCount reports as zero items.
	 */
	ArrayList<ContributeItemBean> users;
	/**
	 * 当前用户
	 */
	ContributeItemBean currentUser;
	Context context;
	/**
	 * Defaults to 0 and is sent as the circleid extra when any row is tapped.
	 */
	private int circleId=0;


	public ContributeRankAdapter(Context context) {
		this.context = context;

	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createRankViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRank((RankViewHolder)holder,position);
	}

	public RankViewHolder createRankViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.item_rankdetial, parent, false);
		return new RankViewHolder(view);

	}

	public void bindRank(RankViewHolder holder,int position){
		String userimg = users.get(position).getHead();


		// A null or empty avatar URL leaves whatever image the recycled view already shows.
		if (userimg!=null && !userimg.equals("")) {
			holder.headImage.setImageURI(Uri.parse(userimg));
		}

		// With a current user, its own row shows the mine label and a framed "mine" background;
		// other rows hide both and load the author badge when a URL is present.
		if (currentUser!=null) {
			if(currentUser.getUserid()==users.get(position).getUserid()){
				holder.mineLabel.setVisibility(View.VISIBLE);
				holder.frame.setVisibility(View.VISIBLE);
				holder.frame.setBackgroundResource(R.drawable.shape_rank_mine);
			}else{
				holder.mineLabel.setVisibility(View.GONE);
				holder.frame.setVisibility(View.GONE);
				if(users.get(position).getUser_auth_url() != null){
					holder.authorImage.setImageURI(Uri.parse(users.get(position).getUser_auth_url()));
				}
			}
		}else{

			holder.mineLabel.setVisibility(View.GONE);
		}

		// This block runs after the user block and overrides the frame. Positions 0 to 2 always
		// show it with a rank background, except that position 0 keeps the "mine" background for
		// the current user. So a current user at position 1 still shows the mine label but gets
		// the second-place frame.
		if(position==0){
			holder.frame.setVisibility(View.VISIBLE);
			if (currentUser!=null && currentUser.getUserid()==users.get(position).getUserid()){
				holder.frame.setBackgroundResource(R.drawable.shape_rank_mine);
			}else{
				holder.frame.setBackgroundResource(R.drawable.shape_rank_no1);
			}
		}else if(position==1){
			holder.frame.setVisibility(View.VISIBLE);
			holder.frame.setBackgroundResource(R.drawable.shape_rank_no2);
		}else if(position==2){
			holder.frame.setVisibility(View.VISIBLE);
			holder.frame.setBackgroundResource(R.drawable.shape_rank_no3);
		}else{
			// From position 3 on, only the current user's row keeps the frame, with the "mine"
			// background set by the user block above.
			if (currentUser!=null && currentUser.getUserid()== users.get(position).getUserid()){
				holder.frame.setVisibility(View.VISIBLE);
			}else{
				holder.frame.setVisibility(View.GONE);
			}
		}

		// A new listener is attached on every bind; each row opens the same screen whichever user
		// was tapped.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (users == null || users.size()==0) return;
				HashMap<String,String> map = new HashMap<>();
				map.put("从圈子排行详情到贡献排行", "从圈子排行详情到贡献排行");
				EventTracker.onEvent(context, map, "event_plaza_rank_to_contributelist_pv", "event_plaza_rank_to_contributelist_uv", 291);
				Intent intent = new Intent();
				intent.setClass(context, ContributeRankActivity.class);
				intent.putExtra("circleid",circleId);
				context.startActivity(intent);
			}
		});


	}


	@Override
	public int getItemCount() {
		// A null list and an empty list both give zero items.
		return users == null || users.size() == 0 ? 0 : users.size();
	}

	/**
	 * Stores references only; the caller must refresh the adapter to show the new data.
	 */
	public void setData(ArrayList<ContributeItemBean> users,ContributeItemBean currentUser) {
		this.users = users;

		this.currentUser = currentUser;
	}

	class RankViewHolder extends RecyclerView.ViewHolder{
		SimpleDraweeView headImage;
		TextView mineLabel;
		View frame;
		SimpleDraweeView authorImage;
		private RelativeLayout layout;

		public RankViewHolder(View itemView) {
			super(itemView);
			headImage = (SimpleDraweeView) itemView
					.findViewById(R.id.iv_userimage);
			frame = itemView.findViewById(R.id.view_kuang);
			mineLabel = (TextView) itemView.findViewById(R.id.tv_mine);
			authorImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
			layout = (RelativeLayout) itemView.findViewById(R.id.rlayou);
		}
	}
}
