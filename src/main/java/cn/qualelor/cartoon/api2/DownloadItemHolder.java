/*
 * Holds the views for one row of the download list plus a click, long-click and check listener.
 * The shown code sets only itemView, through the constructor or setItemView; the other view fields
 * start as null and their getters return whatever has been assigned. DownloadTask creates one
 * holder per task and uses hasItemView to keep the holder view and the row view exclusive.
 */
package cn.qualelor.cartoon.api2;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemHolder {
	protected View itemView;
	protected TextView titleView;
	protected TextView subtitleView;
	protected TextView sizeView;
	protected ProgressBar progressBar;
	protected Button leftButton;
	protected Button rightButton;
	protected View extraView;
	protected ImageView coverView;
	protected View menuView;
	protected CheckBox checkBox;

	protected ItemListener listener = null;
	
	public static interface ItemListener {
		public void onClick(DownloadTask pTask);
		public void onLongClick(DownloadTask pTask);
		public void onCheckChanged(DownloadTask pTask);
	}

	public DownloadItemHolder() {

	}
	
	/**
	 * Same as calling setItemView on a new holder; null is allowed.
	 */
	public DownloadItemHolder(View itemView) {
		setItemView(itemView);
	}
	
	public void setListener(ItemListener listener) {
		this.listener = listener; 
	}
	
	public void setItemView(View view) {
		itemView = view;
		if (itemView != null) {
		}
	}
	public View getItemView() {
		return itemView;
	}
	public TextView getTitleView() {
		return titleView;
	}
	public TextView getSubtitleView() {
		return subtitleView;
	}
	public TextView getSizeView() {
		return sizeView;
	}
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public boolean hasItemView() {
		return (itemView != null);
	}
	public Button getLeftButton() {
		return leftButton;
	}
	public Button getRightButton() {
		return rightButton;
	}
	public View getExtraView() {
		return extraView;
	}
	public ImageView getCoverView() {
		return coverView;
	}
	public View getMenuView() {
		return menuView;
	}
	public CheckBox getCheckBox() {
		return checkBox;
	}
}
