/*
 * Shows a book's chapters as download rows with a checkbox, progress bar, thumbnail, time, name
 * and lock icon, driven by each chapter's state value. setChapters supplies the list; until it is
 * called the adapter reports no rows. Clicks on either the row area or the checkbox go to the
 * OnChapterClickListener given in the constructor, along with the position and chapter.
 */
package cn.qualelor.cartoon.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.util2.LockType;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class DownloadListAdapter extends RecyclerView.Adapter {
	/**
	 * Shared with the caller by reference; null until setChapters is called.
	 */
	ArrayList<CartoonBookChapterInfo> chapters;
	private OnChapterClickListener listener;
	/**
	 * Starts as the app's image URL prefix; setImagePrefix replaces it.
	 */
	private String imagePrefix = ApiUrls.IMAGE_URL_PREFIX;
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((DownloadViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	public DownloadListAdapter(OnChapterClickListener listener) {
		this.listener = listener;

	}

	public DownloadViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiaoman_download_item, parent, false);
		return new DownloadViewHolder(view);
	}

	/**
	 * Maps states 0 to 3 onto the checkbox and progress bar. States 0 to 2 make the checkbox
	 * visible again because state 3 hides it and holders are reused.
	 */
	public void bindItem(DownloadViewHolder holder, final int position) {
		//0 未选中状态  1 选中状态  2 下载中  3 完成状态
		if(chapters.get(position).getState()==0){
			holder.checkBox.setChecked(false);
			holder.progressBar.setProgress(0);
			holder.checkBox.setVisibility(View.VISIBLE);
		}else if(chapters.get(position).getState()==1){
			holder.checkBox.setChecked(true);
			holder.progressBar.setProgress(0);
			holder.checkBox.setVisibility(View.VISIBLE);
		}else if(chapters.get(position).getState()==2){
			// With a progress of 0 during downloading, the bar is reset to 0.
			if(chapters.get(position).getProgress()!=0){
			   // The cast narrows the stored progress to an int for the bar.
			   holder.progressBar.setProgress((int)chapters.get(position).getProgress());
			}else{
			   holder.progressBar.setProgress(0);
			}
			holder.checkBox.setChecked(true);
			holder.checkBox.setVisibility(View.VISIBLE);
		}else if(chapters.get(position).getState()==3){
			// Finished chapters drop the checkbox and show a full bar of 100.
			holder.checkBox.setVisibility(View.GONE);
			holder.progressBar.setProgress(100);
		}
		
		// Both listeners capture the position as of this bind and re-read the chapter from the
		// list when clicked.
		holder.processLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onChapterClick(position, chapters.get(position));
			}
		});
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onChapterClick(position, chapters.get(position));
			}
		});

		// Null or empty thumbs leave the cover untouched. Otherwise the tag check skips a reload
		// when the same thumb is already shown, and the URL is the prefix followed by the thumb
		// path with "_s" inserted.
		if (chapters.get(position).getThumb() != null && !chapters.get(position).getThumb().equals("")) {
			if(!chapters.get(position).getThumb().equals(holder.coverImage.getTag())){
				Uri uri = Uri.parse(imagePrefix + CartoonHelper.insertPathSuffix(chapters.get(position).getThumb(), "_s"));
			holder.coverImage.setImageURI(uri);
			holder.coverImage.setTag(chapters.get(position).getThumb());
			}
		}
		holder.timeText.setText(chapters.get(position).getTime());
		
		// Progress locks and limited-free chapters share one icon, paid locks use the other, and
		// no lock hides it.
		if(chapters.get(position).getLock_type()==LockType.NO_LOCK){
			holder.lockIcon.setVisibility(View.GONE);
		}else if(chapters.get(position).getLock_type()==LockType.PROGRESS_LOCK){
			holder.lockIcon.setVisibility(View.VISIBLE);
			holder.lockIcon.setImageResource(R.drawable.iv_tiaoman_lock);
		}else if(chapters.get(position).getLock_type()==LockType.PAID_LOCK){
			holder.lockIcon.setVisibility(View.VISIBLE);
			holder.lockIcon.setImageResource(R.drawable.iv_tiaoman_unlock);
		}else if(chapters.get(position).getLock_type()==LockType.LIMITED_FREE){
			holder.lockIcon.setVisibility(View.VISIBLE);
			holder.lockIcon.setImageResource(R.drawable.iv_tiaoman_lock);
		}
		holder.nameText.setText(chapters.get(position).getName());
	}

	
	
	public void setChapters(ArrayList<CartoonBookChapterInfo> chapters) {
		this.chapters = chapters;
	}
	
	public void setImagePrefix(String prefix){
		imagePrefix = prefix;
	}

	@Override
	public int getItemCount() {
		return chapters != null ? chapters.size() : 0;
	}

	protected class DownloadViewHolder extends RecyclerView.ViewHolder {
		LinearLayout processLayout;
		CheckBox checkBox;
		TextView nameText, timeText;
		SimpleDraweeView coverImage;
		ProgressBar progressBar;
		ImageView lockIcon;

		public DownloadViewHolder(View itemView) {
			super(itemView);
			processLayout = (LinearLayout) itemView.findViewById(R.id.ll_process);
			checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
			nameText = (TextView) itemView.findViewById(R.id.tv_bookname);
			coverImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
			progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
			lockIcon = (ImageView)itemView.findViewById(R.id.iv_tiaoman_lock);
			timeText = (TextView)itemView.findViewById(R.id.tv_time);
			
		}

	}

	/**
	 * Receives the bound position and chapter for taps on either the row area or its checkbox.
	 */
	public interface OnChapterClickListener {
		public void onChapterClick(int position, CartoonBookChapterInfo chapter);
	}

}
