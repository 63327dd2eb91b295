/*
 * Shows a book's chapters in a RecyclerView, one row per chapter with name, time, comment count,
 * download label, read marking and lock state. The list order depends on reverseOrder: setChapters
 * reverses the given list in place while the flag is true, and each sort call reverses it again.
 * The book-level read state is fetched in the constructor and on every refresh. Each bind compares
 * that state and a per-chapter read state against the row to pick colours and the current-chapter
 * mark. Row clicks go to an OnChapterClickListener with a position mapped back through
 * reverseOrder.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<CartoonBookChapterInfo> chapters;
    private AppContext appContext;
    private int bookId;
    /**
     * Book-level read state whose cid marks the chapter shown as current; it is re-fetched only by
     * the constructor and refresh, which setChapters, appendChapters and reload all call.
     */
    private CartoonBookReadStateInfo readState;
    /**
     * Download records checked at bind time to flag chapters already downloaded; when null that
     * check is skipped.
     */
    private CartoonDownloadData downloadStore;
    private OnChapterClickListener listener;
    /**
     * True means the list is held reversed from the order it was delivered; it starts true, so the
     * first setChapters reverses its input.
     */
    private boolean reverseOrder = true;
    /**
     * Adapter-wide mode compared with LockType.LIMITED_FREE when a chapter's lock type is
     * SCHEDULE; it stays 0 until setLockMode is called.
     */
    private int lockMode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ChapterViewHolder vh = (ChapterViewHolder) holder;
        bindChapterViewHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChapterViewHolder(parent, viewType);
    }

    /**
     * Starts with an empty list and reads the read state immediately, so AppContext's API client
     * and user id must be usable before construction.
     */
    public CatalogAdapter(Context context, int bookId, CartoonDownloadData downloadStore) {
        this.context = context;
        this.chapters = new ArrayList<CartoonBookChapterInfo>();
        this.appContext = AppContext.getInstance();
        this.bookId = bookId;
        readState = appContext.getApiClient().getBookReadState(appContext.getUserId(), bookId);
        this.downloadStore = downloadStore;
    }

    /**
     * Keeps the caller's list object itself and, with reverseOrder set, reverses it in place, so
     * the caller sees its own list reordered. Null input is ignored and the current rows stay.
     */
    public void setChapters(List<CartoonBookChapterInfo> chapters) {
        if (chapters != null) {
            this.chapters = chapters;
            if (reverseOrder) {
                Collections.reverse(chapters);
            }
            this.refresh();
        }
    }

    /**
     * New chapters go on the end in the order given, without the reversal setChapters applies, so
     * in reversed mode they land after the earliest chapter already shown. The passed list is
     * adopted directly only when the adapter holds no list.
     */
    public void appendChapters(List<CartoonBookChapterInfo> chapters) {
        if (chapters != null) {
            if (this.chapters == null) {
                this.chapters = chapters;
            } else {
                this.chapters.addAll(chapters);
            }
            this.refresh();
        }
    }

    /**
     * Re-reads the AppContext singleton before refreshing, so later calls use whatever instance it
     * returns now.
     */
    public void reload() {
        appContext = AppContext.getInstance();
        refresh();
    }

    /**
     * Re-fetches the book's read state before notifying, so the current-chapter mark follows the
     * latest position.
     */
    public void refresh() {
        readState = appContext.getApiClient().getBookReadState(appContext.getUserId(), bookId);
        notifyDataSetChanged();
    }

    /**
     * Reverses the list as it stands, whatever the flag was before; two calls in a row restore the
     * earlier order. The flag affects click positions and later setChapters calls.
     */
    public void sortAscending() {
        if (chapters != null) {
            reverseOrder = true;
            Collections.reverse(chapters);
            notifyDataSetChanged();
        }
    }

    /**
     * Same in-place reversal as sortAscending but clears reverseOrder, so clicks then report the
     * raw adapter position.
     */
    public void sortDescending() {
        if (chapters != null) {
            reverseOrder = false;
            Collections.reverse(chapters);
            notifyDataSetChanged();
        }
    }

    public ChapterViewHolder createChapterViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the inflater does not apply the item layout's root layout
        // attributes.
        View v = LayoutInflater.from(context).inflate(R.layout.item_catalog_adapter, null);
        return new ChapterViewHolder(v);
    }

    /**
     * Holders are recycled, so each branch below sets every view it owns; a visibility is written
     * only when it differs from the target.
     */
    public void bindChapterViewHolder(ChapterViewHolder holder, final int position) {
        final CartoonBookChapterInfo chapter = chapters.get(position);

        if (chapter != null) {

            // For a chapter with a positive cid, copies its page into chapterIndex and sets select
            // to 2 when the download store already has it; this changes the chapter object itself,
            // not just the row.
            if (chapter != null && downloadStore != null && chapter.getCid() > 0) {
                chapter.setChapterIndex(chapter.getPage());
                if (downloadStore.containsDownloadItem(chapter.getCid())) {
                    chapter.setSelect(2);
                }
            }
            // Fetched on every bind; a non-null result whose cid is not -1 means this chapter has
            // been read.
            CartoonBookReadStateInfo chapterReadState = appContext.getApiClient().getChapterReadState(bookId, chapter.getCid());
            // The current chapter gets the mark and normal colours, and this check wins over the
            // read colouring below.
            if (readState != null && readState.getCid() != -1 && readState.getCid() == chapter.getCid()) {
                // is current chapter
                if (readState.getCid() != -1) {
                    if (holder.markImage.getVisibility() == View.INVISIBLE) {
                        holder.markImage.setVisibility(View.VISIBLE);
                    }
                    holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_name));
                    holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_13));
                    holder.commentText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_num));
                    holder.downloadText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));
                    holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_time));
                }
            } else {
                // Not current: the mark is hidden, then all texts turn grey if read or use the
                // normal colours if not.
                if (holder.markImage.getVisibility() == View.VISIBLE) {
                    holder.markImage.setVisibility(View.INVISIBLE);
                }
                if (chapterReadState != null && chapterReadState.getCid() != -1) {
                    holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));
                    // is read
                    holder.commentText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));
                    holder.downloadText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));
                    holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));

                } else {
                    holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_name));
                    // is not read
                    holder.commentText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_num));
                    holder.downloadText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_readed));
                    holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.cartoon_details_chapter_time));
                }
            }

            // Empty or null values are written as "" so a recycled row does not keep the previous
            // chapter's text.
            if (!TextUtils.isEmpty(chapter.getName())) {
                holder.nameText.setText(chapter.getName());
            } else {
                holder.nameText.setText("");
            }
            if (!TextUtils.isEmpty(chapter.getTime())) {
                holder.timeText.setText(chapter.getTime());
            } else {
                holder.timeText.setText("");
            }
            // Negative comment counts show as 0; others are formatted by AppUtils.formatNumber.
            if (chapter.getComment_nums() >= 0) {
                holder.commentText.setText(AppUtils.formatNumber(chapter.getComment_nums()));
            } else {
                holder.commentText.setText(String.valueOf(0));
            }

            // The download label shows only for chapters whose isNotSelect is true.
            if (chapter.isNotSelect()) {
                if (holder.downloadText.getVisibility() == View.GONE) {
                    holder.downloadText.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.downloadText.getVisibility() == View.VISIBLE) {
                    holder.downloadText.setVisibility(View.GONE);
                }
            }

            // FREE hides all four lock views, LIMITED_FREE shows only the free label, and
            // PURCHASED shows the lock area with the unlocked icon and no progress. A lock type
            // matching none of the four branches leaves these views as the recycled holder had
            // them.
            if (chapter.getLock_type() == LockType.FREE) {
                if (holder.lockLayout.getVisibility() == View.VISIBLE) {
                    holder.lockLayout.setVisibility(View.GONE);
                }
                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                    holder.progressBar.setVisibility(View.GONE);
                }
                if (holder.lockImage.getVisibility() == View.VISIBLE) {
                    holder.lockImage.setVisibility(View.GONE);
                }
                if (holder.freeText.getVisibility() == View.VISIBLE) {
                    holder.freeText.setVisibility(View.GONE);
                }

            } else if (chapter.getLock_type() == LockType.SCHEDULE) {
                // A SCHEDULE chapter is drawn as limited free when the adapter's lockMode is
                // LIMITED_FREE; otherwise it shows the lock icon with a countdown progress.
                if (lockMode == LockType.LIMITED_FREE) {
                    if (holder.lockLayout.getVisibility() == View.VISIBLE) {
                        holder.lockLayout.setVisibility(View.GONE);
                    }
                    if (holder.progressBar.getVisibility() == View.VISIBLE) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    if (holder.lockImage.getVisibility() == View.VISIBLE) {
                        holder.lockImage.setVisibility(View.GONE);
                    }
                    if (holder.freeText.getVisibility() == View.GONE) {
                        holder.freeText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.lockLayout.getVisibility() == View.GONE) {
                        holder.lockLayout.setVisibility(View.VISIBLE);
                    }
                    if (holder.progressBar.getVisibility() == View.GONE) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (holder.lockImage.getVisibility() == View.GONE) {
                        holder.lockImage.setVisibility(View.VISIBLE);
                    }
                    if (holder.freeText.getVisibility() == View.VISIBLE) {
                        holder.freeText.setVisibility(View.GONE);
                    }
                    // Progress comes from unlock_schedule, and the bar is hidden again when that
                    // value is 0 or less; for example 3 shows the bar at 3, while 0 hides it.
                    holder.progressBar.setRotateType(true);
                    holder.progressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
                    holder.progressBar.setProgress(chapter.getUnlock_schedule());
                    if (chapter.getUnlock_schedule() <= 0) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.lockImage.setImageResource(R.mipmap.iv_cartoon_lock);

                }
            } else if (chapter.getLock_type() == LockType.LIMITED_FREE) {
                if (holder.lockLayout.getVisibility() == View.VISIBLE) {
                    holder.lockLayout.setVisibility(View.GONE);
                }
                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                    holder.progressBar.setVisibility(View.GONE);
                }
                if (holder.lockImage.getVisibility() == View.VISIBLE) {
                    holder.lockImage.setVisibility(View.GONE);
                }
                if (holder.freeText.getVisibility() == View.GONE) {
                    holder.freeText.setVisibility(View.VISIBLE);
                }

            } else if (chapter.getLock_type() == LockType.PURCHASED) {
                if (holder.lockLayout.getVisibility() == View.GONE) {
                    holder.lockLayout.setVisibility(View.VISIBLE);
                }
                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                    holder.progressBar.setVisibility(View.GONE);
                }
                if (holder.lockImage.getVisibility() == View.GONE) {
                    holder.lockImage.setVisibility(View.VISIBLE);
                }
                if (holder.freeText.getVisibility() == View.VISIBLE) {
                    holder.freeText.setVisibility(View.GONE);
                }
                holder.lockImage.setImageResource(R.mipmap.iv_cartoon_unlock);

            }
            // The listener field is read at click time, so a later setListener still applies; the
            // position is the one captured at bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // In reversed mode the index counts from the other end: with 10 chapters
                        // the top row (position 0) reports 10 and the bottom row (position 9)
                        // reports 1. Otherwise the adapter position is passed unchanged.
                        int realPos = reverseOrder ? (chapters.size() - position) : position;
                        listener.onChapterClick(chapter, realPos);
                    }
                }

            });

            if (chapter.isNotSelect()) {
                if (holder.downloadText.getVisibility() == View.GONE) {
                    holder.downloadText.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.downloadText.getVisibility() == View.VISIBLE) {
                    holder.downloadText.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return chapters == null ? 0 : chapters.size();
    }

    /**
     * Looks up the row's views once per holder, so each bind only updates them.
     */
    class ChapterViewHolder extends RecyclerView.ViewHolder {

        protected ImageView markImage;
        protected TextView nameText;
        protected TextView timeText;
        protected TextView downloadText;
        protected TextView commentText;
        protected CircleTextProgressbar progressBar;
        protected ImageView lockImage;
        protected TextView freeText;
        protected RelativeLayout lockLayout;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }

        private void bindViews() {
            lockLayout = (RelativeLayout) itemView.findViewById(R.id.cartoon_lock_rl);
            markImage = (ImageView) itemView.findViewById(R.id.marks_img);
            nameText = (TextView) itemView.findViewById(R.id.chapter_name_tv);
            timeText = (TextView) itemView.findViewById(R.id.chapter_time_tv);
            downloadText = (TextView) itemView.findViewById(R.id.chapter_download_tv);
            commentText = (TextView) itemView.findViewById(R.id.chapter_comment_num_tv);
            progressBar = (CircleTextProgressbar) itemView.findViewById(R.id.cartoon_pb);
            lockImage = (ImageView) itemView.findViewById(R.id.iv_book_lock);
            freeText = (TextView) itemView.findViewById(R.id.tv_xianmian);

        }
    }

    /**
     * Null is ignored, so once a listener is set it cannot be cleared through this method.
     */
    public void setListener(OnChapterClickListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnChapterClickListener {
        void onChapterClick(CartoonBookChapterInfo chapter,int pos);
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    /**
     * Changes only the flag. The list is not reordered until setChapters or a sort call, but click
     * positions use the new value at once.
     */
    public void setReverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    /**
     * Read on the next bind; rows already drawn keep their lock display until they are bound
     * again.
     */
    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }
}
