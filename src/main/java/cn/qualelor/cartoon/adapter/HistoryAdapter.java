/*
 * Binds reading-history rows from BookHistoryBean, showing cover and title. Selection state lives
 * outside the adapter in a caller-owned map keyed by position. setData, setSelectedPositions and
 * setEditMode only store their values, so the caller must request a rebind, e.g.
 * notifyDataSetChanged, for rows to update.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;

/**
 * 小说浏览历史列表：点一行交给 OnItemSelectListener，点“续看”交给 OnItemClickListener。
 * 编辑模式下显示勾选框，选中的位置以 setSelectedPositions 传入的表为准。
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

	private List<BookHistoryBean> histories;
	private LayoutInflater inflater;
	private int itemLayoutRes;
	private boolean editMode = false;
	/**
	 * Keyed by adapter position; only the presence of a key counts and the values are never read.
	 * Null means nothing is checked.
	 */
	private HashMap<Integer, Integer> selectedPositions;
	private OnItemSelectListener selectListener;
	private OnItemClickListener clickListener;

	public HistoryAdapter(List<BookHistoryBean> histories, Context context, int itemLayoutRes) {
		this.histories = histories;
		this.inflater = LayoutInflater.from(context);
		this.itemLayoutRes = itemLayoutRes;
	}

	public void setData(List<BookHistoryBean> histories) {
		this.histories = histories;
	}

	public void setSelectedPositions(HashMap<Integer, Integer> selectedPositions) {
		this.selectedPositions = selectedPositions;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		this.selectListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return histories == null ? 0 : histories.size();
	}

	@Override
	public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new HistoryHolder(inflater.inflate(itemLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(HistoryHolder holder, final int position) {
		BookHistoryBean history = histories.get(position);
		// Only a non-null thumb is loaded into the cover.
		if (history.getThumb() != null) {
			holder.coverImage.setImageURI(Uri.parse(history.getThumb()));
		}
		holder.titleText.setText(history.getBookname());
		// 编辑模式下“续看”只隐藏不移除，行的布局不跳动
		if (editMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.continueButton.setVisibility(View.INVISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.continueButton.setVisibility(View.VISIBLE);
		}
		// The checked state is set on every bind, in both modes, so a recycled holder never keeps
		// another row's tick.
		holder.checkBox.setChecked(selectedPositions != null && selectedPositions.get(position) != null);
		// Row taps go to the select listener in both modes; the adapter itself changes no
		// selection.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectListener != null) {
					// Reports the position captured at this bind; a later rebind replaces the
					// listener with the new position.
					selectListener.onItemSelect(position);
				}
			}
		});
		holder.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(position);
				}
			}
		});
	}

	/**
	 * Looks up the four row views once; the item layout must contain all of these ids.
	 */
	public static class HistoryHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView coverImage;
		private TextView titleText;
		private TextView continueButton;
		private CheckBox checkBox;

		public HistoryHolder(View view) {
			super(view);
			coverImage = (SimpleDraweeView) view.findViewById(R.id.cover_img);
			titleText = (TextView) view.findViewById(R.id.title);
			continueButton = (TextView) view.findViewById(R.id.continue_btn);
			checkBox = (CheckBox) view.findViewById(R.id.item_historyChecked);
		}
	}

	public interface OnItemSelectListener {
		void onItemSelect(int position);
	}

	public interface OnItemClickListener {
		void onClick(int position);
	}
}
