/*
 * Download screen for one novel. onCreate wires the expandable list and buttons, then loadChapters
 * fills the chapters from the local store or, if that is empty, from the chapter list request,
 * saving what it receives. showChapters groups consecutive chapters by sid into volumes and marks
 * a chapter done if its directory already exists. Taps only move chapters between unselected and
 * selected; startDownload turns the selected ones into tasks for this screen's own
 * ChapterDownloader, whose callback updates states, and refresh recomputes volume flags and the
 * progress text after each change.
 */
package cn.qualelor.cartoon.qcdownload;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterExpandableAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.VolumeInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * 小说下载：按卷列出章节，勾选章节（或整卷、全选）后下载到书籍目录，供离线阅读。
 * 章节状态：0 未选，1 已选，2 下载中，3 已下载。extra：id（书的id）、name、thumb。
 */
public class QcDownloadActivity extends BaseActivity {

	private static final int STATE_NONE = 0;
	private static final int STATE_SELECTED = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_DONE = 3;

	private AppContext appContext;
	private int bookId;
	private String bookName;
	private String bookThumb;
	private ExpandableListView listView;
	private ChapterExpandableAdapter adapter;
	private TextView stateText;
	/**
	 * Volumes and this flat list share the same ChapterInfo objects, so a state change made
	 * through either is seen by both.
	 */
	private final ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();
	private final ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	private ChapterDownloader downloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("QcDownloadActivity");
		setContentView(R.layout.activity_qc_download);
		appContext = AppUtils.getAppContext(this);
		// The id extra arrives as a String and is parsed; a missing or non-numeric value throws
		// NumberFormatException here.
		bookId = Integer.parseInt(getIntent().getStringExtra("id"));
		bookName = getIntent().getStringExtra("name");
		bookThumb = getIntent().getStringExtra("thumb");
		// Built directly rather than through DownloadManager2, so its queue and worker belong to
		// this screen.
		downloader = new ChapterDownloader(bookId);

		((TextView) findViewById(R.id.title_txt)).setText(bookName == null ? getString(R.string.bookselfTitle_DownLoad) : bookName);
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		stateText = (TextView) findViewById(R.id.tv_download_state);
		listView = (ExpandableListView) findViewById(R.id.elv_download);
		adapter = new ChapterExpandableAdapter(this, true);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Tapping a volume selects all its chapters unless the volume is already fully
				// marked, in which case it clears them; returning true keeps the group from
				// collapsing.
				VolumeInfo volume = volumes.get(groupPosition);
				select(volume.getChapterlist(), !volume.isSelect());
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ChapterInfo chapter = volumes.get(groupPosition).getChapterlist().get(childPosition);
				ArrayList<ChapterInfo> one = new ArrayList<ChapterInfo>();
				one.add(chapter);
				// Selects the chapter when it is unselected; otherwise passes false, which
				// unselects a selected chapter and leaves downloading or downloaded ones
				// untouched.
				select(one, chapter.getState() == STATE_NONE);
				return true;
			}
		});
		findViewById(R.id.tv_select_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks every unselected chapter selected; it never clears a selection.
				select(chapters, true);
			}
		});
		findViewById(R.id.tv_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		loadChapters();
	}

	private void loadChapters() {
		// Chapters already stored for this book are shown without a network request; only an empty
		// result triggers the fetch.
		ArrayList<ChapterInfo> local = appContext.getApiClient().getChapters(bookId);
		if (!local.isEmpty()) {
			showChapters(local);
			return;
		}
		HttpRequest2 request = new HttpRequest2(this, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object body) {
				try {
					// Expects {data:{cdn, data:[chapters]}}; a JSONException is printed and leaves
					// the screen unchanged.
					JSONObject data = new JSONObject((String) body).getJSONObject("data");
					// Stored globally because ChapterDownloader resolves relative zip urls against
					// cdnRootUrl.
					ApiEndpoints.cdnRootUrl = data.getString("cdn");
					ArrayList<ChapterInfo> list = new Gson().fromJson(data.getJSONArray("data").toString(),
							new TypeToken<ArrayList<ChapterInfo>>() {
							}.getType());
					for (ChapterInfo chapter : list) {
						// Each chapter is saved so the next visit takes the local branch.
						appContext.getApiClient().saveChapter(chapter);
					}
					showChapters(list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.setUrl(ApiEndpoints.chapterListUrl);
		request.addParam("id", bookId);
		request.addParam("userid", appContext.getUserId());
		request.addParam("ui", "CatalogueFragment");
		request.addParam("ui_id", 0);
		request.execute();
	}

	private void showChapters(ArrayList<ChapterInfo> list) {
		chapters.clear();
		chapters.addAll(list);
		volumes.clear();
		VolumeInfo volume = null;
		for (ChapterInfo chapter : chapters) {
			// A new volume starts whenever sid differs from the previous chapter's, so grouping
			// relies on the list being ordered by volume; sids 1, 1, 2, 1 give three volumes.
			if (volume == null || volume.getSid() != chapter.getSid()) {
				volume = new VolumeInfo(chapter.getSid(), chapter.getSname());
				volumes.add(volume);
			}
			// States are rebuilt from disk on each call, so any earlier selection is lost.
			chapter.setState(chapterDir(chapter).exists() ? STATE_DONE : STATE_NONE);
			volume.getChapterlist().add(chapter);
		}
		adapter.setVolumes(volumes);
		refresh();
		for (int i = 0; i < volumes.size(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Matches ChapterDownloader.chapterDir for tasks with local false, which startDownload always
	 * sets, so a finished download shows as done.
	 */
	private File chapterDir(ChapterInfo chapter) {
		return new File(AppConstants.BOOK_DOWNLOAD_DIR + bookId + "/" + chapter.getCid());
	}

	/**
	 * 选中或取消这些章节；已下载和正在下载的不变
	 */
	private void select(java.util.List<ChapterInfo> list, boolean selected) {
		for (ChapterInfo chapter : list) {
			if (chapter.getState() == STATE_NONE || chapter.getState() == STATE_SELECTED) {
				chapter.setState(selected ? STATE_SELECTED : STATE_NONE);
			}
		}
		refresh();
	}

	private void startDownload() {
		ArrayList<ChapterInfo> selected = new ArrayList<ChapterInfo>();
		for (ChapterInfo chapter : chapters) {
			if (chapter.getState() == STATE_SELECTED) {
				selected.add(chapter);
			}
		}
		// Stops with a toast when nothing is selected or there is no network; chapter states stay
		// unchanged in both cases.
		if (selected.isEmpty()) {
			AppUtils.showToast(this, R.string.novel_download_none_selected);
			return;
		}
		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(this, "网络连接失败，请检查网络设置");
			return;
		}
		for (ChapterInfo chapter : selected) {
			DownloadTask task = new DownloadTask();
			task.setBookId(bookId);
			task.setBookName(bookName);
			task.setBookThumb(bookThumb);
			task.setSectionId(chapter.getSid());
			task.setSectionName(chapter.getSname());
			task.setSectionPage(chapter.getSpage());
			task.setSize(chapter.getSize());
			task.setChapterId(chapter.getCid());
			task.setChapterName(chapter.getName());
			task.setPageCount(chapter.getPage());
			task.setSubmitTime(chapter.getSubmit_time());
			task.setUpdateTime(chapter.getUpdatetime());
			task.setZipUrl(chapter.getUrlzip());
			task.setLocal(false);
			// add replaces any queued task for the same chapter, so the queue never holds a
			// chapter twice.
			downloader.getQueue().add(task);
			chapter.setState(STATE_LOADING);
		}
		refresh();
		// continuous true makes the worker drain every queued chapter; if a worker is already
		// running, start returns early and that thread picks up the new tasks.
		downloader.start(new ChapterDownloader.Callback() {
			@Override
			public void onChapterDone(DownloadTask task, boolean ok) {
				for (ChapterInfo chapter : chapters) {
					if (chapter.getCid() == task.getChapterId()) {
						// A failure returns the chapter to unselected so it can be chosen again;
						// every chapter with a matching cid is updated.
						chapter.setState(ok ? STATE_DONE : STATE_NONE);
					}
				}
				if (!ok) {
					AppUtils.showToast(QcDownloadActivity.this, R.string.novel_download_failed);
				}
				refresh();
			}
		}, true);
	}

	/**
	 * 刷新列表、各卷的选中标记和下载进度
	 */
	private void refresh() {
		int done = 0;
		for (VolumeInfo volume : volumes) {
			// An empty volume is never marked; otherwise it is marked when no chapter is
			// unselected, so a volume with one selected and one done chapter counts as fully
			// marked.
			boolean all = !volume.getChapterlist().isEmpty();
			for (ChapterInfo chapter : volume.getChapterlist()) {
				all &= chapter.getState() != STATE_NONE;
				if (chapter.getState() == STATE_DONE) {
					done++;
				}
			}
			volume.setSelect(all);
		}
		// done counts finished chapters across all volumes against the total, shown for example as
		// 3 of 10.
		stateText.setText(getString(R.string.novel_download_state, done, chapters.size()));
		adapter.notifyDataSetChanged();
		// Set on each refresh, so once any refresh has run the caller receives RESULT_OK even if
		// the user leaves without downloading.
		setResult(RESULT_OK);
	}
}
