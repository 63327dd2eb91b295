/*
 * Renders chapter buttons for a book, marking each with its lock state, download selection, a
 * finished-download badge and a download progress bar. Rows are cached per position in viewCache
 * rather than recycled from convertView. Each bind both reads and updates its
 * CartoonBookChapterInfo: chapters already known to the CartoonDownloadData get select value 2.
 * Clicks are forwarded to OnChapterClickListener with the position, view and chapter.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.SquareViewProgressbar;

import java.util.HashMap;
import java.util.List;

public class ChapterAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Replaced only by a non-null list in updateChapters. No notify is issued there, so the owner
	 * must refresh the list afterward.
	 */
	private List<CartoonBookChapterInfo> chapters;
	private ChapterAdapter.OnChapterClickListener listener;
	private CartoonDownloadData downloadManager;
	
	private static class ChapterViewHolder {
		public Button chapterNameBtn;
		public ImageView lockIcon;//锁
		public SquareViewProgressbar progressBar;//下载进度条
		public ImageView downloadedIcon;//已下载图标
		public ImageView downloadSelectIcon;//选择标志
	}
	
	/**
	 * Holds one view for each position ever shown, for the adapter's lifetime. After
	 * updateChapters, a position reuses its cached view and rebinds it with the new chapter.
	 */
	private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
	private SquareViewProgressbar progressBar;
	
	public void updateChapters (List<CartoonBookChapterInfo> chapters) {
		if(chapters != null) {
			this.chapters = chapters;
		}
	}
	
	public ChapterAdapter(Context context, List<CartoonBookChapterInfo> chapters, 
			ChapterAdapter.OnChapterClickListener listener, CartoonDownloadData downloadManager) {
		this.context = context;
		this.chapters = chapters;
		this.listener = listener;
		this.downloadManager = downloadManager;
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChapterViewHolder holder;
		View v;
		// convertView is ignored, and a row is inflated only the first time its position is
		// requested.
		if(viewCache.containsKey(position) && viewCache.get(position) != null) {
			v = viewCache.get(position);
			holder = (ChapterViewHolder) v.getTag();
		} else {
			LayoutInflater layoutInflater =	AppUtils.getLayoutInflater(context);
			v = layoutInflater.inflate(R.layout.book_chapter_select_item, null);
			holder = new ChapterViewHolder();
			holder.chapterNameBtn = (Button) v.findViewById(R.id.chapter_name_btn); //第几话
			holder.lockIcon = (ImageView) v.findViewById(R.id.iv_book_lock);
			holder.downloadedIcon = (ImageView)v.findViewById(R.id.iv_book_yet_download);
			holder.downloadSelectIcon = (ImageView)v.findViewById(R.id.iv_down_select);
			holder.progressBar = (SquareViewProgressbar)v.findViewById(R.id.pb_square);
			v.setTag(holder);
			viewCache.put(position, v);
		}
		
		final CartoonBookChapterInfo chapter = chapters.get(position);
		
		// Runs only when a download manager was given and the chapter id is positive; a cid of 0
		// or less is never looked up.
		if(downloadManager != null && chapter.getCid() > 0) {
			//mark chapters already in the download list
			chapter.setChapterIndex(chapter.getPage());
			boolean downloaded = downloadManager.containsDownloadItem(chapter.getCid());
			if(downloaded) {
				// Chapters in the download list are marked with select value 2. Chapters not in
				// the list keep whatever select value they had, because this never clears it.
				chapter.setSelect(2);
			}
		}
		
		holder.chapterNameBtn.setText(chapter.getChaper_nameOmit());
		// When isNotSelect is true, the button is disabled and the selection tick stays hidden.
		// Otherwise the tick and the button's selected state follow isSelect.
		boolean isSelect = chapter.isNotSelect();
		holder.downloadSelectIcon.setVisibility(View.GONE);
		// The text color and tick are reset on each bind because a cached view is rebound whenever
		// its position's data changes.
		holder.chapterNameBtn.setTextColor(context.getResources().getColor(R.color.bookdetails_chapter_color));
		if (!isSelect) {
			holder.downloadSelectIcon.setVisibility(chapter.isSelect() ? View.VISIBLE : View.GONE);
			holder.chapterNameBtn.setSelected(chapter.isSelect());
		}
		holder.chapterNameBtn.setEnabled(!isSelect);
		holder.chapterNameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChapterClick(position, v, chapter);
				}
			}
		});
		
		// Each of the four lock types sets the icon's visibility and image. A type outside them
		// leaves the icon as the view last had it.
		if (chapters.get(position).getLock_type() == LockType.NONE) {
			if (holder.lockIcon.getVisibility() == View.VISIBLE) {
				holder.lockIcon.setVisibility(View.GONE);
			}
		}
		else if (chapters.get(position).getLock_type() == LockType.LOCK) {
			if (holder.lockIcon.getVisibility() == View.GONE) {
				holder.lockIcon.setVisibility(View.VISIBLE);
			}
			holder.lockIcon.setImageResource(R.mipmap.iv_cartoon_lock);
		}
		else if (chapters.get(position).getLock_type() == LockType.UNLOCK) {
			if (holder.lockIcon.getVisibility() == View.GONE) {
				holder.lockIcon.setVisibility(View.VISIBLE);
			}
			holder.lockIcon.setImageResource(R.mipmap.iv_cartoon_unlock);
		}
		else if (chapters.get(position).getLock_type() == LockType.LOCK_ALT) {
			if (holder.lockIcon.getVisibility() == View.GONE) {
				holder.lockIcon.setVisibility(View.VISIBLE);
			}
			holder.lockIcon.setImageResource(R.mipmap.iv_cartoon_lock);
		}
		
		
		//===========  显示已下载图标==========
		if (chapter.isDownload()) {
			holder.chapterNameBtn.setBackgroundResource(R.drawable.shape_chapter_nomal);
			holder.lockIcon.setVisibility(View.GONE);
			holder.downloadedIcon.setVisibility(View.VISIBLE);
			holder.chapterNameBtn.setEnabled(false);
		}
		else {
			holder.downloadedIcon.setVisibility(View.GONE);
		}
		//==============   下载进度条============
		long process = chapter.getProgress();
		holder.progressBar.setVisibility(process==0?View.GONE:View.VISIBLE);
		// The bar shows whenever progress is below 100 and the chapter is not downloaded,
		// including at 0. For example, progress 40 shows a bar at 40, while 100 or a downloaded
		// chapter hides it.
		if (process < 100 && !chapter.isDownload) {	
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		else {
			holder.progressBar.setVisibility(View.GONE);
		}
		// The long progress is cast to int before being set.
		holder.progressBar.setProgress((int)process);
		return v;
	}
	
	public interface OnChapterClickListener {
		public void onChapterClick(int position, View view, CartoonBookChapterInfo chapter);
	}
}
