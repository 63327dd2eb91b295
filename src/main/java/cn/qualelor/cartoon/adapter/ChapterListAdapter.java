/*
 * Binds a book's chapter list into RecyclerView rows. Each row shows a thumbnail, a shortened
 * comment count, the name, the update time, a bookmark marker, a download tag, read colouring and
 * a lock badge. The constructor fixes the context, book id and list. The setters for image prefix,
 * download selector, user level and listener must run before binding for their values to appear.
 * updateChapterItem does all per-row work and asks the app's API client twice per bind, once for
 * the book's read state and once for the chapter's. Taps and long presses on a row go to the
 * shared ItemClickListener with the row view.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ChapterListAdapter extends RecyclerView.Adapter {
	/**
	 * Holds the caller's list by reference; updateChapterItem writes chapterIndex and select flags
	 * back into these same chapter objects.
	 */
	private ArrayList<CartoonBookChapterInfo> chapters = null;
	private Context context;
	private ItemClickListener chapterListener;
	/**
	 * Prepended to each chapter thumb path; empty by default, so thumbs are used as given.
	 */
	private String imagePrefix = "";
	/**
	 * While null, the download-cache step in updateChapterItem is skipped.
	 */
	private CartoonDownloadData chapterSelector;
	/**
	 * Compared against LockType.LIMITED_FREE for progress and paid locks; stays 0 until
	 * setUserLevel is called.
	 */
	private int userLevel = 0;
	private int bookId = 0;
	private int selectedIndex = -1;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {// 视图显现时的绑定数据
		updateChapterItem((ChapterViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {// 创建视图
		return inflateViewHolder(parent, viewType);
	}

	public ChapterListAdapter(Context context, int bookId, ArrayList<CartoonBookChapterInfo> chapters) {
		this.context = context;
		this.bookId = bookId;
		this.chapters = chapters;
	}


	public void setImagePrefix(String imagePrefix) {
		this.imagePrefix = imagePrefix;
	}
	
	public void setChapterSelector(CartoonDownloadData selector){
		chapterSelector = selector;
	}
	
	public void setUserLevel(int level) {
		userLevel = level;
	}
	
	public ChapterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.strip_man_chapter_item, null, false);
		return new ChapterViewHolder(v);
	}
	
	
	
	/**
	 * Reads the chapter at position and sets the row from it, from the stored read states and from
	 * the lock rules. Visibility is set explicitly in the branches because a holder keeps whatever
	 * an earlier position left on it.
	 */
	public void updateChapterItem(ChapterViewHolder holder, int position) {
		final CartoonBookChapterInfo chapter = chapters.get(position);

		if (!StringUtils.isEmpty(chapter.getThumb())) {
			// The cover's tag holds the thumb last loaded into it, so rebinding the same chapter
			// skips a reload. A new thumb loads imagePrefix plus the path, with "_s" inserted by
			// CartoonHelper.insertPathSuffix.
			if (!chapter.getThumb().equals(holder.cover.getTag())) {
				Uri uri = Uri.parse(CartoonHelper.insertPathSuffix(imagePrefix + chapter.getThumb(), "_s"));
				holder.cover.setImageURI(uri);
				holder.cover.setTag(chapter.getThumb());
			}
		} else {
			// Without a thumb, a res-scheme URI built from the default cover drawable's id is
			// shown and the tag is cleared, so a later real thumb never matches it and always
			// loads.
			Uri uri = new Uri.Builder().scheme("res")
					.path(String.valueOf(R.drawable.icon_cover_home01)).build();
			if (uri != null) {
				holder.cover.setImageURI(uri);
				holder.cover.setTag("");
			}
		}
		
		// Counts above 99,999,999 show in units of 亿 (100,000,000) and counts above 99,999 in
		// units of 万 (10,000), truncated by integer division. For example, 250,000,000 gives "2亿",
		// 123,456 gives "12万", and 99,999 stays "99999".
		String nums = "";
		if (chapter.getComment_nums() > 99999999) {
			nums = (chapter.getComment_nums() / 100000000) + "亿";
		} else if (chapter.getComment_nums() > 99999) {
			nums = (chapter.getComment_nums() / 10000) + "万";
		} else {
			nums = chapter.getComment_nums() + "";
		}
		holder.commentNum.setText(nums);
		holder.bookName.setText(chapter.getName());
		holder.updateTime.setText(chapter.getTime());
		
		
		//设置书签
		AppContext appContext = AppUtils.getAppContext(context);
		// The bookmark icon shows only on the chapter whose cid matches the book's saved read
		// state; a cid of -1 means no position is stored, so no row is marked.
		CartoonBookReadStateInfo readSate = appContext.getApiClient().getBookReadState(appContext.getUserId(), bookId);
		if(readSate.getCid()!= -1 && readSate.getCid() == chapter.getCid()){
			holder.marksImage.setVisibility(View.VISIBLE);
		}else{
			holder.marksImage.setVisibility(View.GONE);
		}
		
		//处理缓存
		if(chapterSelector != null){
			// Only chapters with a positive cid are checked. A cid already held in the download
			// data gets select state 2, and chapterIndex is copied from the page; both changes are
			// made on the shared chapter object.
			if(chapter.getCid() >0){
				chapter.setChapterIndex(chapter.getPage());
				if(chapterSelector.containsDownloadItem(chapter.getCid())){
					chapter.setSelect(2);
				}
			}
		}
		// isNotSelect decides the download tag, so the tag reflects the state just set above as
		// well as any state set earlier.
		if(chapter.isNotSelect()){
			holder.downloadText.setVisibility(View.VISIBLE);
		}else{
			holder.downloadText.setVisibility(View.GONE);
		}
		
		// A stored chapter state whose cid is not -1 counts as read and gets the comment text
		// colour; any other result gets the update colour.
		CartoonBookReadStateInfo readStateInfo = appContext.getApiClient().getChapterReadState(bookId, chapter.getCid());
		if(readStateInfo != null && readStateInfo.getCid()!=-1){
			holder.bookName.setTextColor(context.getResources().getColor(R.color.comment_txt_color));
		}else{
			holder.bookName.setTextColor(context.getResources().getColor(R.color.update_txt_color));
		}
		
		// No lock hides the badge, shadow and free tag. Lock types other than the four tested here
		// change none of these views.
		if (chapter.getLock_type() == LockType.NO_LOCK) {
			holder.lockLayout.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.GONE);
			holder.coverShadow.setVisibility(View.GONE);
			holder.freeText.setVisibility(View.GONE);
		} else if (chapter.getLock_type() == LockType.PROGRESS_LOCK) {
			// For a progress lock, a userLevel equal to LockType.LIMITED_FREE shows the free tag
			// in place of the lock.
			if (userLevel == LockType.LIMITED_FREE) {
				holder.lockLayout.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.coverShadow.setVisibility(View.GONE);
				holder.freeText.setVisibility(View.VISIBLE);
			} else {
				holder.lockLayout.setVisibility(View.VISIBLE);
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.lockProgress.setVisibility(View.VISIBLE);
				holder.freeText.setVisibility(View.GONE);
				// An unlock schedule of exactly 100 shows the white lock icon with no progress
				// ring or shadow. Any other value is drawn as a count on the ring over a cover
				// shadow at alpha 0.38; for example, 40 shows a count of 40.
				if (chapter.getUnlock_schedule() == 100) {
					holder.lockIcon.setImageResource(R.drawable.iv_strip_lock_white);
					holder.lockProgress.setVisibility(View.GONE);
					holder.coverShadow.setVisibility(View.GONE);
				} else {
					holder.lockIcon.setImageResource(R.drawable.iv_strip_unlock_white);
					holder.lockProgress.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
					holder.lockProgress.setProgress(chapter.getUnlock_schedule());
					holder.coverShadow.setVisibility(View.VISIBLE);
					holder.coverShadow.setAlpha(0.38f);
				}
			}
		} else if (chapter.getLock_type() == LockType.LIMITED_FREE) {
			holder.freeText.setVisibility(View.VISIBLE);
			holder.lockLayout.setVisibility(View.GONE);
			holder.coverShadow.setVisibility(View.GONE);
		} else if (chapter.getLock_type() == LockType.PAID_LOCK) {
			// Paid locks use the same userLevel check; otherwise the lock icon shows with no
			// progress ring or shadow.
			if (userLevel == LockType.LIMITED_FREE) {
				holder.lockLayout.setVisibility(View.GONE);
				holder.lockIcon.setVisibility(View.GONE);
				holder.coverShadow.setVisibility(View.GONE);
				holder.freeText.setVisibility(View.VISIBLE);
			} else {
				holder.lockLayout.setVisibility(View.VISIBLE);
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.lockProgress.setVisibility(View.GONE);
				holder.coverShadow.setVisibility(View.GONE);
				holder.freeText.setVisibility(View.GONE);
				holder.lockIcon.setImageResource(R.drawable.iv_strip_lock_white);
			}
		}
		
		

	}


	@Override
	public int getItemCount() {
		// A null chapter list counts as empty.
		return chapters == null ? 0 : chapters.size();
	}



	public void setChapterListener(ItemClickListener chapterListener) {
		this.chapterListener = chapterListener;
	}

	/**
	 * Caches the row's child views once per inflate and forwards clicks and long presses to
	 * chapterListener.
	 */
	class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public CheckedTextView commentNum;
		public SimpleDraweeView cover;
		public TextView bookName;
		public TextView updateTime;
		public RelativeLayout processLayout;
		public TextView downloadText;
		public ImageView marksImage;
		public CircleTextProgressbar lockProgress;
		public SimpleDraweeView coverShadow;
		public RelativeLayout lockLayout;
		TextView freeText;
		ImageView lockIcon;

		public ChapterViewHolder(View itemView) {
			super(itemView);
			commentNum = (CheckedTextView) itemView.findViewById(R.id.comment_num);
			cover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
			bookName = (TextView) itemView.findViewById(R.id.tv_bookname);
			updateTime = (TextView) itemView.findViewById(R.id.tv_update_time);
			downloadText = (TextView) itemView.findViewById(R.id.tv_download);
			marksImage = (ImageView) itemView.findViewById(R.id.marks_img);
			processLayout = (RelativeLayout) itemView.findViewById(R.id.ll_process);
			coverShadow = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover_yinying);
			freeText = (TextView) itemView.findViewById(R.id.tv_xianmian);
			lockIcon = (ImageView) itemView.findViewById(R.id.iv_tiaoman_lock);
			lockProgress = (CircleTextProgressbar) itemView.findViewById(R.id.strip_lock_pb);
			lockLayout = (RelativeLayout) itemView.findViewById(R.id.rl_strip_lock);
			
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			if (null != chapterListener) {
				chapterListener.onItemClick(v);
			}
		}
		/**
		 * Returning false leaves the long press unconsumed, so Android also delivers a click when
		 * the finger lifts and chapterListener receives both calls.
		 */
		@Override
		public boolean onLongClick(View v) {
			if (null != chapterListener) {
				chapterListener.onItemLongClick(v);
			}
			return false;
		}
	}
}
