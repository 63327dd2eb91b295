/*
 * Lists each book that has downloaded chapters, read from the api client's normal and combine
 * download groups, with tasks for the same book merged into one row. refresh fills the books list,
 * redraws the adapter, shows the empty text when nothing is left, and reports the row count and
 * size total to the TotalListener. editMode is shared by the click handlers and the adapter:
 * outside edit a tap opens DownloadDetailsActivity and a long press turns edit on and tells the
 * Callback; in edit a tap calls deleteCartoon for that book and refreshes. One instance is held
 * statically until it is destroyed.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.download.DownloadDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架的「下载」页：有下载章节的书（下载中与已下载合为一本一项）。点一项看它的下载章节；
 * 长按进入编辑，编辑中点一项删掉这本书的全部下载。总大小告诉书架。
 */
public class DownloadFragment extends BaseFragment {

	/**
	 * Told only when the page turns edit on by a long press; setEditMode called from outside does
	 * not call it.
	 */
	public interface Callback {
		void onEditModeChanged(boolean editing);
	}

	/**
	 * count is the number of merged book rows, and totalSize is the sum of every task's downloaded
	 * size.
	 */
	public interface TotalListener {
		void onTotalChanged(int count, long totalSize);
	}

	/**
	 * Set by getInstance and cleared in onDestroy.
	 */
	static DownloadFragment instance;
	private final List<DownloadTask> books = new ArrayList<DownloadTask>();
	private BooksAdapter adapter;
	private TextView emptyText;
	private boolean editMode;
	private Callback callback;
	private TotalListener listener;

	/**
	 * The title is not used; every call returns the same fragment until it is destroyed.
	 */
	public static DownloadFragment getInstance(String title) {
		if (instance == null) {
			instance = new DownloadFragment();
		}
		return instance;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setListener(TotalListener listener) {
		this.listener = listener;
	}

	/**
	 * Safe before the view exists: the flag is kept and the adapter reads it once created.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setPageName("DownloadFragment");
		View view = inflater.inflate(R.layout.fragment_shelf_download, container, false);
		ListView list = (ListView) view.findViewById(R.id.download_list);
		emptyText = (TextView) view.findViewById(R.id.download_empty);
		adapter = new BooksAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				DownloadTask book = books.get(position);
				if (editMode) {
					// Rows are rebuilt right after, so the deleted book's row is gone from the
					// list.
					AppUtils.getAppContext(getActivity()).getApiClient().deleteCartoon(book.getBookId());
					refresh();
				} else {
					Intent intent = new Intent(getActivity(), DownloadDetailsActivity.class);
					intent.putExtra("id", book.getBookId());
					intent.putExtra("view_type", book.getSourceType());
					startActivity(intent);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Already editing: the long press is left unconsumed.
				if (editMode) {
					return false;
				}
				setEditMode(true);
				if (callback != null) {
					callback.onEditModeChanged(true);
				}
				return true;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static field only if it still points to this fragment, so a newer instance is
		// kept.
		if (instance == this) {
			instance = null;
		}
	}

	/** Reads the downloaded books again; false while the page has no view yet. */
	public boolean refresh() {
		// The adapter and emptyText are both set in onCreateView, so this also stops the empty
		// text from being touched before it exists.
		if (adapter == null) {
			return false;
		}
		AppContext app = AppUtils.getAppContext(getActivity());
		books.clear();
		long total = 0;
		// Walks the normal group, then the combine group; e.g. book 7 with 3 pages and 10 MB in
		// one and 2 pages and 5 MB in the other gives one row of 5 pages and 15 MB.
		for (DownloadGroup group : new DownloadGroup[] { app.getApiClient().getNormalDownloads(),
				app.getApiClient().getCombineDownloads() }) {
			for (int i = 0; i < group.getCount(); i++) {
				DownloadTask task = group.getItemAt(i);
				// Added before merging, so each task counts once in the total even when its book
				// already has a row.
				total += task.getDownloadedSize();
				DownloadTask book = find(task.getBookId());
				if (book == null) {
					books.add(task);
				} else {
					// The first task seen for a book is its row, and later tasks' counts are added
					// onto that task object.
					book.setPageCount(book.getPageCount() + task.getPageCount());
					book.setDownloadedSize(book.getDownloadedSize() + task.getDownloadedSize());
				}
			}
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
		if (listener != null) {
			listener.onTotalChanged(books.size(), total);
		}
		return true;
	}

	/**
	 * Linear scan of the rows built so far; null means the book has no row yet.
	 */
	private DownloadTask find(int bookId) {
		for (DownloadTask book : books) {
			if (book.getBookId() == bookId) {
				return book;
			}
		}
		return null;
	}

	private class BooksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shelf_download, parent, false);
			}
			DownloadTask book = books.get(position);
			((TextView) convertView.findViewById(R.id.download_title)).setText(book.getBookTitle());
			((TextView) convertView.findViewById(R.id.download_info)).setText(
					book.getPageCount() + "话  " + FileUtils.formatSize(book.getDownloadedSize()));
			// The delete marker shows only in edit mode, which is why setEditMode redraws the
			// list.
			convertView.findViewById(R.id.download_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
