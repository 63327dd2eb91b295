/*
 * Binds a book's chapters to list rows, each with a name button, read markers and lock widgets.
 * getView builds each row. Two read-state lookups through the app's API client pick the button's
 * background. The chapter's lock type, together with the adapter-wide lockFilter, picks which of
 * the lock icon, unlock progress ring and free-trial label is shown. The not-select flag is
 * checked last and can override those lock widgets. Each of the three list-changing methods ends
 * with notifyDataSetChanged, so the list redraws even when the input was null. A new lockFilter
 * takes effect on rows drawn after it is set.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;

import java.util.ArrayList;
import java.util.List;

public class ChapterListAdapter2 extends BaseAdapter {
	private List<CartoonBookChapterInfo> chapters;
	private Context context;
	private AppContext appContext;
	private int bookId;
	/**
	 * Starts at 0. Only its equality with LockType.LIMITED_FREE is tested: then LOCKED and
	 * UNLOCKED chapters show the free-trial label instead of the lock widgets.
	 */
	int lockFilter;

	private OnChapterClickListener chapterClickListener;

	public interface OnChapterClickListener {
		void onChapterClick(int position, View view,
				CartoonBookChapterInfo chapter);

	}

	/**
	 * Starts with an empty list of its own, so replaceChapters can clear and refill it.
	 */
	public ChapterListAdapter2(Context context, int bookId,
			OnChapterClickListener listener) {
		this.context = context;
		this.bookId = bookId;
		chapterClickListener = listener;
		chapters = new ArrayList<CartoonBookChapterInfo>();
		appContext = AppContext.getInstance();
	}

	/**
	 * Keeps the caller's list object as the backing store, so the mutating methods below change
	 * that same list.
	 */
	public ChapterListAdapter2(Context context,
			List<CartoonBookChapterInfo> chapters, int bookId,
			OnChapterClickListener listener) {
		this.context = context;
		this.bookId = bookId;
		chapterClickListener = listener;
		appContext = AppContext.getInstance();
		this.chapters = chapters;
	}

	/**
	 * A null list leaves the current chapters untouched, but the redraw still happens.
	 */
	public void replaceChapters(List<CartoonBookChapterInfo> list) {
		if (list != null) {
			chapters.clear();
			chapters.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Creates the backing list if none exists, so adding to an adapter built without one still
	 * works.
	 */
	public void addChapter(CartoonBookChapterInfo info) {
		if (info != null) {
			if (chapters == null) {
				chapters = new ArrayList<CartoonBookChapterInfo>();
			}
			chapters.add(info);
		}
		notifyDataSetChanged();
	}

	/**
	 * With no backing list yet, the passed list object itself is adopted rather than copied into a
	 * new one.
	 */
	public void appendChapters(List<CartoonBookChapterInfo> chapters) {
		if (chapters != null) {
			if (this.chapters != null) {
				this.chapters.addAll(chapters);
			} else {
				this.chapters = chapters;
			}
		}
		notifyDataSetChanged();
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
		// The row position doubles as the id, so ids follow position and shift when chapters are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		// A recycled row reuses its holder from the view tag. Every visibility and background is
		// set again below so no state carries over from another chapter.
		final CartoonBookChapterInfo chapter = chapters.get(position);
		ChapterViewHolder holder;
		if (view == null) {
			view = AppUtils.getLayoutInflater(context).inflate(
					R.layout.book_chapter_item, null);
			holder = new ChapterViewHolder();
			holder.chapterNameBtn = (Button) view
					.findViewById(R.id.chapter_name_btn);
			holder.seenFlag = (ImageView) view.findViewById(R.id.iv_seen_flag);
			holder.lockIcon = (ImageView) view.findViewById(R.id.iv_book_lock);
			holder.freeTrialText = (TextView) view.findViewById(R.id.tv_xianmian);
			holder.unlockProgress = (CircleTextProgressbar) view
					.findViewById(R.id.cartoon_pb);
			holder.downloadedFlag = (ImageView) view
					.findViewById(R.id.iv_book_yet_download);
			
			view.setTag(holder);
		} else {
			holder = (ChapterViewHolder) view.getTag();
		}
		String chaper_nameOmit = chapter.getChaper_nameOmit();
		holder.chapterNameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (chapterClickListener != null) {
					chapterClickListener.onChapterClick(position, view, chapter);
				}
			}
		});
		// The book's last-read record for this user. A cid of -1 means nothing has been read.
		CartoonBookReadStateInfo curReadState = appContext.getApiClient()
				.getLastReadState(appContext.getUserId(), bookId);
		holder.chapterNameBtn.setText(chaper_nameOmit);
		holder.chapterNameBtn.setSelected(false);
		holder.chapterNameBtn.setTextColor(context.getResources().getColor(
				R.color.bookdetails_chapter_color));
		// A non-null record whose cid is not -1 marks this chapter as read, which gives it the
		// read text colour and background.
		CartoonBookReadStateInfo readedState = appContext.getApiClient()
				.getChapterReadState(bookId, chapter.getCid());
		// 判断章节是否看过
		if (readedState != null && readedState.getCid() != -1) {
			holder.chapterNameBtn.setTextColor(context.getResources().getColor(
					R.color.readed_color));
			holder.chapterNameBtn
					.setBackgroundResource(R.drawable.chapter_name_btn_bg_readed);
		} else {
			holder.chapterNameBtn.setTextColor(context.getResources().getColor(
					R.color.bookdetails_chapter_color));
			holder.chapterNameBtn
					.setBackgroundResource(R.drawable.chapter_name_bg_normal);
		}
		// Runs after the read check so the reading style wins. Example: a chapter that is both
		// read and the last one read ends with the normal text colour, the reading background and
		// a visible seen flag.
		if (curReadState.getCid() != -1
				&& curReadState.getCid() == chapter.getCid()) {
			holder.seenFlag.setVisibility(View.VISIBLE);
			holder.chapterNameBtn.setTextColor(context.getResources().getColor(
					R.color.bookdetails_chapter_color));
			holder.chapterNameBtn
					.setBackgroundResource(R.drawable.chapter_name_btn_bg_reading);
		} else {
			holder.seenFlag.setVisibility(View.GONE);
		}

		// The lock type picks the widgets. A type matching none of the four branches leaves them
		// as the recycled row had them.
		if (chapters.get(position).getLock_type() == LockType.FREE) {
			holder.unlockProgress.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.GONE);
			holder.freeTrialText.setVisibility(View.GONE);
		} else if (chapters.get(position).getLock_type() == LockType.LOCKED) {
			// Under a LIMITED_FREE filter, a locked chapter shows only the free-trial label.
			if (lockFilter == LockType.LIMITED_FREE) {
				holder.unlockProgress.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.freeTrialText.setVisibility(View.VISIBLE);
			} else {
				holder.unlockProgress.setVisibility(View.VISIBLE);
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.freeTrialText.setVisibility(View.GONE);
				holder.lockIcon
						.setImageResource(R.mipmap.iv_cartoon_lock);
				holder.unlockProgress.setRotateType(true);
				holder.unlockProgress
						.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
				holder.unlockProgress.setProgress(chapter.getUnlock_schedule());
				// The ring is configured first and then hidden when the schedule is 0 or less, so
				// it only appears once unlocking has progress.
				if (chapter.getUnlock_schedule() <= 0){
					holder.unlockProgress.setVisibility(View.GONE);
				}
			}
		} else if (chapters.get(position).getLock_type() == LockType.LIMITED_FREE) {
			holder.unlockProgress.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.GONE);
			holder.freeTrialText.setVisibility(View.VISIBLE);
			holder.lockIcon
					.setImageResource(R.mipmap.iv_cartoon_lock);
		} else if (chapters.get(position).getLock_type() == LockType.UNLOCKED) {
			holder.unlockProgress.setVisibility(View.GONE);
			if (lockFilter == LockType.LIMITED_FREE) {
				holder.lockIcon.setVisibility(View.GONE);
				holder.freeTrialText.setVisibility(View.VISIBLE);
			} else {
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.freeTrialText.setVisibility(View.GONE);
				holder.lockIcon
						.setImageResource(R.mipmap.iv_cartoon_unlock);
			}
		}
		// Checked last, so a not-select chapter always hides the lock icon and ring, whatever its
		// lock type set, and shows the downloaded flag.
		if (chapter.isNotSelect()) {
			holder.lockIcon.setVisibility(View.GONE);
			holder.unlockProgress.setVisibility(View.GONE);
			holder.downloadedFlag.setVisibility(View.VISIBLE);
		} else {
			holder.downloadedFlag.setVisibility(View.GONE);
		}
		return view;
	}

	public void setLockFilter(int lockFilter) {
		this.lockFilter = lockFilter;
	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	public class ChapterViewHolder {
		public Button chapterNameBtn;
		public ImageView seenFlag;
		public ImageView lockIcon;
		public TextView freeTrialText;
		public CircleTextProgressbar unlockProgress;
		public ImageView downloadedFlag;
	}
}
