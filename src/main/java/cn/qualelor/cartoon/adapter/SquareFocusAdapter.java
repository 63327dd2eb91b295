/*
 * Lists followed users from NewSquareFocusBean objects in all_theme_list_item rows, showing
 * nickname, avatar, optional auth badge and post count. setShowCancel swaps each row's attribute
 * area for a cancel button, and setItemClickListener receives taps on whole rows. Tapping cancel
 * shows a shared loading dialog and sends an ItemStatusRequest for the concern id; when the
 * result's id matches, that bean is removed from the list and the view refreshed, and onFinished
 * closes the dialog. Both flags are read at bind time, so a change shows only after rows are bound
 * again.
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

public class SquareFocusAdapter extends RecyclerView.Adapter {

	private ArrayList<NewSquareFocusBean> focusList;
	Context context;
	/**
	 * Created on the first cancel tap and reused by later taps.
	 */
	protected LoadingDialog loadingDialog = null;
	/**
	 * Must be set before a row is tapped, since the holder's onClick calls it directly.
	 */
	private ItemClickListener itemClickListener;
	private boolean showCancel;
	public SquareFocusAdapter(Context context, ArrayList<NewSquareFocusBean> focusList) {
		super();
		this.context = context;
		this.focusList = focusList;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		return createFocusHolder(parent, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
		bindFocusItem((FocusViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		// Null and empty lists both give 0; otherwise the list size.
		return (focusList==null||focusList.size()==0)?0:focusList.size();
	}

	
	public FocusViewHolder createFocusHolder(ViewGroup viewGroup,
			int itemType) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.all_theme_list_item, null);
		return new FocusViewHolder(view);
	}
	public void bindFocusItem(final FocusViewHolder holder,
			final int position) {
		holder.titleView.setText(StringUtils.formatText(focusList.get(position).getNickname()));
		Uri uri = Uri.parse(focusList.get(position).getHead());
		holder.coverImage.setImageURI(uri);
		// Exactly one of the attribute area and the cancel button is visible, chosen by
		// showCancel.
		if (showCancel) {
			holder.attrLayout.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.VISIBLE);
		} else {
			holder.cancelView.setVisibility(View.GONE);
			holder.attrLayout.setVisibility(View.VISIBLE);
		}
		holder.descView.setVisibility(View.VISIBLE);
		if (focusList.get(position).getUser_auth_url()!=null) {
			holder.authorImage.setImageURI(Uri.parse(focusList.get(position).getUser_auth_url()));
		}
		holder.descView.setVisibility(View.VISIBLE);
		holder.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(loadingDialog == null){
					loadingDialog = new LoadingDialog(context,true);
				}
				loadingDialog.show();
				// Both the id and the bean itself are passed, so removal later finds the bean by
				// identity even if positions have shifted.
				cancelConcern(focusList.get(position).getConcern_id(), focusList.get(position));
			}

		});
		// Formats the count as a post total, for example 12 becomes 当前总帖数:12帖.
		holder.workNumView.setText("当前总帖数:" + focusList.get(position).getWork_num()+"帖");
		holder.introView.setVisibility(View.GONE);
	}

	class FocusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		SimpleDraweeView coverImage;
		TextView titleView;
		TextView cancelView;
		LinearLayout attrLayout;
		TextView descView;
		TextView workNumView;
		TextView introView;
		RelativeLayout itemLayout;
		SimpleDraweeView authorImage;

		@Override
		public void onClick(View view) {
			// Row taps go straight to the listener set through setItemClickListener, with the
			// tapped view.
			itemClickListener.onItemClick(view);

		}

		public FocusViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.theme_work_title);
			cancelView = (TextView) itemView.findViewById(R.id.cancel_concern);
			attrLayout = (LinearLayout) itemView.findViewById(R.id.theme_attr);
			introView = (TextView) itemView.findViewById(R.id.theme_work_introduction);
			workNumView = (TextView) itemView.findViewById(R.id.theme_work_num);
			coverImage = (SimpleDraweeView) itemView.findViewById(R.id.all_theme_img);
			descView = (TextView) itemView.findViewById(R.id.theme_work_introduction);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
			// The holder itself is the row's click listener, so whole-row taps land in onClick
			// above.
			itemView.setOnClickListener (this);
			authorImage = (SimpleDraweeView) itemView.findViewById(R.id.author_img);
		}
	}
	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setShowCancel(boolean showCancel) {
		this.showCancel = showCancel;
	}

	private void cancelConcern(final int id, final NewSquareFocusBean  focusBean) {
		AppContext appContext = AppUtils.getAppContext(context);
		if (appContext != null) {
			int userId = appContext.getUserId();
			ItemStatusRequest request = new ItemStatusRequest(
					context, userId, id, 1);
			request.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object obj, Map<String, Object> params,
									 Map<String, File> files) {
					// The result is treated as a map whose "id" entry is compared with the
					// requested id; only a match removes the bean.
					Map<String,Object> map = (Map<String, Object>) obj;
					if(((Integer)map.get("id")).intValue() == id){
						// Removing by object and then notifyDataSetChanged redraws every row, so
						// positions captured by listeners are refreshed.
						focusList.remove(focusBean);
						notifyDataSetChanged();
					}
				}

				@Override
				public void onResponse(RequestError error,
									   Map<String, Object> parameters, Map<String, File> files) {

				}

				@Override
				public void onError(ApiException e,
									Map<String, Object> parameters, Map<String, File> files) {

				}

				@Override
				public void onFinished() {
					// onFinished closes the dialog only if it exists and is still showing.
					if (loadingDialog != null
							&& loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			});
			request.start();
		}
	}

}
