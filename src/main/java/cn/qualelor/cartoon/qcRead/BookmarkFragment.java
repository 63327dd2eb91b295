/*
 * Lists the bookmarks of every chapter in the open book and opens the reader at a tapped bookmark.
 * In edit mode the rows get checkboxes. Checked rows mark their BookFlagBean as selected, and
 * leaving edit mode deletes those bookmarks and reloads. Bookmarks are reread from the local store
 * on each resume, and the book id and book details come from the hosting ChapterActivity.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookFlagAdapter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.BookFlagBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.LockType;

import java.util.ArrayList;

/**
 * 章节页的书签：本书各章的书签，点一条从书签处阅读；编辑时可勾选，退出编辑时删除勾选的书签。
 */
public class BookmarkFragment extends BaseFragment {

	private ListView listView;
	private TextView emptyText;
	private BookFlagAdapter adapter;
	/**
	 * This list is cleared and refilled in place, never replaced, so it stays the same object that
	 * was handed to the adapter.
	 */
	private final ArrayList<BookFlagBean> flags = new ArrayList<BookFlagBean>();
	/**
	 * This holds the book's chapters from the last load. openFlag looks up a bookmark's chapter
	 * here and passes this list on to the reader.
	 */
	private ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	private boolean editMode;
	private AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("BookmarkFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_bookmark, container, false);
		appContext = AppUtils.getAppContext(getActivity());
		listView = (ListView) view.findViewById(R.id.lv_bookflag);
		emptyText = (TextView) view.findViewById(R.id.tv_no_bookflag);
		adapter = new BookFlagAdapter(getActivity());
		adapter.setFlags(flags);
		adapter.setOnFlagCheckedListener(new BookFlagAdapter.OnFlagCheckedListener() {
			@Override
			public void onFlagChecked(boolean checked, int position) {
				// The row position is used directly as the index into flags, because the list has
				// no header rows.
				flags.get(position).setSelect(checked);
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While editing, a row tap does nothing, and selection happens only through the
				// checkboxes.
				if (!editMode) {
					openFlag(flags.get(position));
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up bookmarks that were added or removed in the reader
		// meanwhile.
		loadFlags();
	}

	/**
	 * 进入编辑显示勾选框；退出编辑时删除勾选的书签
	 */
	public void setEditMode(boolean editMode) {
		// Deletion runs only on a switch from editing to not editing. A null adapter means the
		// view was never created, so appContext would also still be null.
		if (this.editMode && !editMode && adapter != null) {
			int userId = appContext.getUserId();
			for (BookFlagBean flag : flags) {
				if (flag.isSelect()) {
					ReadManager.deleteBookmark(getActivity(), flag, userId);
				}
			}
			// After the deletions, the list is rebuilt from the store so that the deleted
			// bookmarks drop out.
			loadFlags();
		}
		this.editMode = editMode;
		if (adapter != null) {
			adapter.setSelectable(editMode);
			adapter.notifyDataSetChanged();
		}
	}

	private void loadFlags() {
		// The host keeps the book id as a string, and parseInt throws if it is not numeric.
		int bookId = Integer.parseInt(((ChapterActivity) getActivity()).getBookId());
		int userId = appContext.getUserId();
		chapters = appContext.getApiClient().getChapters(bookId);
		flags.clear();
		for (ChapterInfo chapter : chapters) {
			// Bookmarks are gathered chapter by chapter, so the list follows the chapter order of
			// the local store.
			flags.addAll(appContext.getApiClient().getBookFlags(userId, bookId, chapter.getCid()));
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(flags.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 从书签所在章节的书签段落开始阅读
	 */
	private void openFlag(BookFlagBean flag) {
		ChapterActivity host = (ChapterActivity) getActivity();
		ChapterInfo chapter = null;
		// The loop does not stop at the first match, so the last chapter with the bookmark's cid
		// is the one used.
		for (ChapterInfo c : chapters) {
			if (c.getCid() == flag.getCid()) {
				chapter = c;
			}
		}
		// A bookmark whose chapter is no longer in the local chapter list does nothing.
		if (chapter == null) {
			return;
		}
		// The reader gets its chapter list through this static field, not through the intent.
		LockType.chapters = new ArrayList<ChapterInfo>(chapters);
		Intent intent = new Intent(host, ReadActivity.class);
		intent.putExtra("chapterinfo", chapter);
		intent.putExtra("bookid", flag.getBid());
		intent.putExtra("bookName", host.getBookName());
		intent.putExtra("bookThumb", host.getThumbUrl());
		intent.putExtra("collected", host.isCollected());
		// The bookmark's paragraph index is sent as a string, and isflag tells the reader to start
		// from it.
		intent.putExtra("mindex", "" + flag.getIndex());
		intent.putExtra("isflag", true);
		// When the catalog was opened from a reader, these flags bring that reader back to the top
		// and deliver the intent to it instead of stacking a new one.
		if (host.isAgain()) {
			intent.putExtra("again", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
		// The chapter screen closes itself, so going back skips it.
		host.finish();
	}
}
