/*
 * Binds followed items into RecyclerView rows that show nickname, head image, optional auth image
 * and post count. In edit mode a row shows its cancel control in place of its attribute block.
 * Tapping cancel shows a shared loading dialog and sends an ItemStatusRequest for the item's
 * concern id. When the returned id matches, the item is removed from the shared list and the rows
 * refresh; onFinished hides the dialog. Row taps go to the ItemClickListener.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.NewSquareFocusBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ThemeListAdapter2 extends android.support.v7.widget.RecyclerView.Adapter{
	
	/**
	 * Held by reference, so a cancelled item is also removed from the caller's list.
	 */
	private ArrayList<NewSquareFocusBean> items;
	/**
	 * Created lazily on the first cancel tap and reused after that.
	 */
	protected LoadingDialog loadingDialog = null;
	Context context;
	private ItemClickListener itemClickListener;
	private boolean editMode;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The cast holds because onCreateViewHolder always returns a ThemeViewHolder.
		bindItemView((ThemeViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		return createItemViewHolder(parent, viewType);
	}
	
	public ThemeListAdapter2 (Context context, ArrayList<NewSquareFocusBean> items) {
		this.context = context;
		this.items = items;
	}

	public ThemeViewHolder createItemViewHolder(ViewGroup pParent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.all_theme_list_item, null);
		return new ThemeViewHolder(v);
	}

	
	public void bindItemView(ThemeViewHolder holder, final int position) {

		holder.titleText.setText(StringUtils.formatText(items.get(position).getNickname()));
		Uri uri = Uri.parse(items.get(position).getHead());
		holder.coverImage.setImageURI(uri);
		// Both branches set both views, because a recycled holder keeps its last state.
		if(editMode){
			holder.attrLayout.setVisibility(View.GONE);
			holder.cancelConcernText.setVisibility(View.VISIBLE);
		} else {
			holder.cancelConcernText.setVisibility(View.GONE);
			holder.attrLayout.setVisibility(View.VISIBLE);
		}
		holder.introText.setVisibility(View.VISIBLE);		
		// The auth image is loaded only when the item has a URL.
		if(items.get(position).getUser_auth_url() != null){
			holder.authorImage.setImageURI(Uri.parse(items.get(position).getUser_auth_url()));
		}		
		holder.introText.setVisibility(View.VISIBLE);		
		holder.cancelConcernText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog (context, true);
				}
				loadingDialog.show();

				// Uses the position captured at bind time; notifyDataSetChanged after each removal
				// rebinds the rows, so the captured positions match the list again.
				cancelConcern(items.get(position).getConcern_id(), items.get(position));
			}
		});
		holder.workNumText.setText("帖子 " + items.get(position).getWork_num());
	}
	
	public void setItemClickListener(ItemClickListener itemClickListener){
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		// Returns 0 for a null list as well as an empty one.
		if (items != null && items.size() != 0) {
			return items.size();
		} else {
			return 0;
		}
	}
	
	class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		SimpleDraweeView coverImage;
		TextView introText;
		TextView titleText;
		TextView cancelConcernText;
		TextView workNumText;
		LinearLayout attrLayout;
		RelativeLayout itemLayout;
		SimpleDraweeView authorImage;
		
		public ThemeViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.theme_work_title);
			cancelConcernText = (TextView) itemView.findViewById(R.id.cancel_concern);
			attrLayout = (LinearLayout) itemView.findViewById(R.id.theme_attr);
			introText = (TextView) itemView.findViewById(R.id.theme_work_introduction);
			workNumText = (TextView) itemView.findViewById(R.id.theme_work_num);
			coverImage = (SimpleDraweeView) itemView.findViewById(R.id.all_theme_img);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
			itemView.setOnClickListener(this);
			authorImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
		}

		@Override
		public void onClick(View v) {
			// Passes the tapped row view, not a position; setItemClickListener must run before any
			// row is tapped.
			itemClickListener.onItemClick(v);
		}
	}

	
	/**
	 * Takes effect on the next bind; the rows are not refreshed here.
	 */
	public void setEditMode(boolean editMode){
		this.editMode = editMode;
	}
		
	@SuppressWarnings("unchecked")
	private void cancelConcern(final int concernId, final NewSquareFocusBean item) {
		AppContext appContext = AppUtils.getAppContext(context);
		// Without an AppContext no request is sent.
		if (appContext != null) {
			int userId = appContext.getUserId();
			ItemStatusRequest take = new ItemStatusRequest(
					context, userId, concernId, 1);
			take.setCallback(new RequestTask.ResultCallback2() {
				
				@Override
				public void onResult(Object data, Map<String, Object> params,
						Map<String, File> files) {

					// drop the item once the server confirms the cancelled concern
					if ((Integer) ((Map<String, Object>) data).get("id") == concernId) {
						items.remove(item);
						notifyDataSetChanged();
					}
				}
				
				@Override
				public void onResponse(RequestError response,
						Map<String, Object> params, Map<String, File> files) {

				}
				
				@Override
				public void onError(ApiException error,
						Map<String, Object> params, Map<String, File> files) {

				}
				
				@Override
				public void onFinished() {
					// Hides the dialog shown by the tap; the checks skip a dialog that was never
					// created or is already hidden.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			});
			take.start();
		}

	}

}
