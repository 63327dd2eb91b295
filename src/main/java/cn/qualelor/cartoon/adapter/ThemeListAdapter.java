/*
 * Feeds theme rows to an Android list from DownloadRecord objects whose fields carry theme data:
 * name is the title, errorCode the post count, url a cover path appended to imageBaseUrl, path a
 * bracketed, quoted label list and progress the theme id. getView recycles rows through a tagged
 * holder, then binds text, cover, labels and two click listeners. A row tap opens
 * SquareThemeActivity with the theme id, name and type 1; the cancel button sends an
 * ItemStatusRequest for the theme and drops the record when the result's id matches. imageBaseUrl
 * and showCancel are read during binding, so they take effect when rows are drawn.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.DownloadRecord;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.ui.square.SquareThemeActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ThemeListAdapter extends BaseAdapter {

	private ArrayList<DownloadRecord> themeList;
	private Context context;
	protected LoadingDialog loadingDialog = null;
	/**
	 * Prefix joined to each record's url to form the cover address; set it before rows are drawn.
	 */
	private String imageBaseUrl;
	private boolean showCancel;
	public ThemeListAdapter(Context context, ArrayList<DownloadRecord> themeList) {
		super();
		this.context = context;
		this.themeList = themeList;
	}

	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	public void setShowCancel(boolean showCancel) {
		this.showCancel = showCancel;
	}

	@Override
	public int getCount() {
		return themeList.size();
	}

	@Override
	public Object getItem(int position) {
		return themeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ThemeViewHolder holder;
		String[] labels;
		// A null view means nothing to recycle, so the row is inflated and its child views are
		// looked up once into the tagged holder.
		if (view == null) {
			holder = new ThemeViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.all_theme_list_item, null);
			holder.titleView = (TextView) view.findViewById(R.id.theme_work_title);
			holder.cancelView = (TextView) view.findViewById(R.id.cancel_concern);
			holder.attrLayout = (LinearLayout) view.findViewById(R.id.theme_attr);
			holder.label1 = (TextView) view.findViewById(R.id.all_theme_label1);
			holder.label2 = (TextView) view.findViewById(R.id.all_theme_label2);
			holder.label3 = (TextView) view.findViewById(R.id.all_theme_label3);
			holder.workNumView = (TextView) view.findViewById(R.id.theme_work_num);
			holder.coverImage = (SimpleDraweeView) view.findViewById(R.id.all_theme_img);
			holder.introView = (TextView) view.findViewById(R.id.theme_work_introduction);
			view.setTag(holder);
		} else {
			holder = (ThemeViewHolder) view.getTag();
		}
		holder.titleView.setText(themeList.get(position).getName());
		// The post count shown is the record's errorCode, formatted as 当前总帖数:N帖.
		holder.workNumView.setText("当前总帖数:" + themeList.get(position).getErrorCode()+"帖");
		if (themeList.get(position).getUrl()!=null) {
			Uri uri = Uri.parse(imageBaseUrl+themeList.get(position).getUrl());
			holder.coverImage.setImageURI(uri);
		} else {
			// A null url clears the cover, so a recycled row does not show an earlier theme's
			// image.
			holder.coverImage.setImageURI((Uri) null);
		}
		// strip the array brackets and quotes, then split into labels
		String pathStr= themeList.get(position).getPath();
		// Strips brackets and quotes before splitting, so ["a","b"] becomes a,b and then two
		// labels; "[]" becomes an empty string, which split still returns as one empty label.
		String newPathStr = pathStr.replace("[", "").replace("]", "").replace("\"", "");
		labels = newPathStr.split(",");
		int len = labels.length;
		// Every branch hides all three labels; the branches differ only in how many label texts
		// are filled, and four or more labels fill none.
		if (len==1) {
			holder.label1.setVisibility(View.GONE);
			holder.label2.setVisibility(View.GONE);
			holder.label3.setVisibility(View.GONE);
			holder.label1.setText(labels[0]);
		}else if (len==2) {
			holder.label1.setVisibility(View.GONE);
			holder.label2.setVisibility(View.GONE);
			holder.label3.setVisibility(View.GONE);
			holder.label1.setText(labels[0]);
			holder.label2.setText(labels[1]);
		}else if (len==3) {
			holder.label1.setVisibility(View.GONE);
			holder.label2.setVisibility(View.GONE);
			holder.label3.setVisibility(View.GONE);
			holder.label1.setText(labels[0]);
			holder.label2.setText(labels[1]);
			holder.label3.setText(labels[2]);
		}else {
			holder.label1.setVisibility(View.GONE);
			holder.label2.setVisibility(View.GONE);
			holder.label3.setVisibility(View.GONE);
		}


		holder.introView.setVisibility(View.GONE);
		if (showCancel) {
			holder.attrLayout.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.VISIBLE);
		} else {
			holder.cancelView.setVisibility(View.GONE);
			holder.attrLayout.setVisibility(View.VISIBLE);
		}
		// The listener is replaced on each bind so it uses this call's position, not the one a
		// recycled row was first bound with.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,SquareThemeActivity.class);
				intent.putExtra("id", themeList.get(position).getProgress());
				intent.putExtra("name", themeList.get(position).getName());
				intent.putExtra("type", 1);
				context.startActivity(intent);
			}
		});
		holder.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap builds a new dialog and stores it in the field that onFinished later
				// closes.
				loadingDialog = new LoadingDialog(context,true);
				loadingDialog.show();
				cancelConcern(themeList.get(position).getProgress(), themeList.get(position));
			}
		});
		return view;
	}

	class ThemeViewHolder {
		TextView titleView;
		TextView cancelView;
		LinearLayout attrLayout;
		TextView label1;
		TextView label2;
		TextView label3;
		TextView introView;
		TextView workNumView;
		SimpleDraweeView coverImage;
	}

	private void cancelConcern(final int id, final DownloadRecord  theme) {
		AppContext appContext = AppUtils.getAppContext(context);
		if (appContext != null) {
			int userId = appContext.getUserId();
			ItemStatusRequest request = new ItemStatusRequest(
					context, userId, id, 0);
			request.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object obj, Map<String, Object> params,
									 Map<String, File> files) {
					Map<String,Object> map = (Map<String, Object>) obj;
					// Only a result whose "id" equals the requested theme id removes the record;
					// notifyDataSetChanged then redraws the list.
					if(((Integer)map.get("id")).intValue() == id){
						themeList.remove(theme);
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
					// onFinished closes the dialog held in the field when a request ends, if it is
					// still showing.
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
