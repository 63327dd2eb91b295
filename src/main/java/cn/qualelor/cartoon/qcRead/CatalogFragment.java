/*
 * Shows the book's chapters grouped by volume, ascending or descending. Chapters whose directory
 * exists in the cache or download folder are marked as downloaded, and a tapped chapter opens the
 * reader. The chapter list comes from the local store. Only when that is empty is it requested
 * from the chapter-list api, saved locally and then shown.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterExpandableAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.VolumeInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.LockType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 章节页的目录：按卷分组的章节，已下载的章节打勾；正序/倒序切换；点一章打开阅读页。
 * 目录先取本地保存的，没有时向目录接口请求并保存。
 */
public class CatalogFragment extends BaseFragment {

	private ExpandableListView listView;
	private ChapterExpandableAdapter adapter;
	/**
	 * Chapters are kept in display order, so in descending mode this list is stored reversed.
	 */
	private final ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	private boolean ascending = true;
	private AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("CatalogFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_catalog, container, false);
		appContext = AppUtils.getAppContext(getActivity());
		listView = (ExpandableListView) view.findViewById(R.id.elv_catalog);
		adapter = new ChapterExpandableAdapter(getActivity(), false);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Each child of a volume group is a ChapterInfo, as built by showChapters.
				openChapter((ChapterInfo) adapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		loadChapters();
		return view;
	}

	/**
	 * true 为正序（第一章在前），false 为倒序
	 */
	public void setAscending(boolean ascending) {
		// The list is reversed only on a real change, so a repeated call with the same value keeps
		// the order.
		if (this.ascending != ascending) {
			this.ascending = ascending;
			Collections.reverse(chapters);
			showChapters();
		}
	}

	private ChapterActivity host() {
		return (ChapterActivity) getActivity();
	}

	private void loadChapters() {
		int bookId = Integer.parseInt(host().getBookId());
		// Chapters already stored locally are used and no request is sent.
		ArrayList<ChapterInfo> local = appContext.getApiClient().getChapters(bookId);
		if (!local.isEmpty()) {
			setChapters(local);
			return;
		}
		HttpRequest2 request = new HttpRequest2(getActivity(), null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object body) {
				try {
					JSONObject data = new JSONObject((String) body).getJSONObject("data");
					// The cdn root from the answer goes into a static field that is shared outside
					// this fragment.
					ApiEndpoints.cdnRootUrl = data.getString("cdn");
					ArrayList<ChapterInfo> list = new Gson().fromJson(data.getJSONArray("data").toString(),
							new TypeToken<ArrayList<ChapterInfo>>() {
							}.getType());
					// Chapters are saved even if the fragment has been detached meanwhile, so the
					// next load finds them locally.
					for (ChapterInfo chapter : list) {
						appContext.getApiClient().saveChapter(chapter);
					}
					// Only the display is skipped when the fragment is no longer attached.
					if (isAdded()) {
						setChapters(list);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.setUrl(ApiEndpoints.chapterListUrl);
		request.addParam("id", bookId);
		// A user who is not logged in is sent as userid 0.
		request.addParam("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
		request.addParam("ui", "CatalogueFragment");
		request.addParam("ui_id", 0);
		request.execute();
	}

	private void setChapters(ArrayList<ChapterInfo> list) {
		chapters.clear();
		chapters.addAll(list);
		// The incoming list is taken as ascending and reversed once when the fragment is in
		// descending mode.
		if (!ascending) {
			Collections.reverse(chapters);
		}
		showChapters();
	}

	/**
	 * 按卷分组显示；章节目录存在（缓存或书籍目录）的标为已下载
	 */
	private void showChapters() {
		ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();
		VolumeInfo volume = null;
		for (ChapterInfo chapter : chapters) {
			// A new volume starts each time the sid differs from the previous chapter's sid. So
			// sids 1, 1, 2, 1 make three groups, and in descending order the volumes also come out
			// reversed.
			if (volume == null || volume.getSid() != chapter.getSid()) {
				volume = new VolumeInfo(chapter.getSid(), chapter.getSname());
				volumes.add(volume);
			}
			String path = chapter.getBookid() + "/" + chapter.getCid();
			// A chapter is marked saved when a directory named bookid/cid exists under the cache
			// or the download folder. State 3 means saved, and 0 means not saved.
			boolean saved = new File(AppConstants.BOOK_CACHE_DIR + path).exists()
					|| new File(AppConstants.BOOK_DOWNLOAD_DIR + path).exists();
			chapter.setState(saved ? 3 : 0);
			volume.getChapterlist().add(chapter);
		}
		adapter.setVolumes(volumes);
		adapter.notifyDataSetChanged();
		// Every volume is expanded after each rebuild, so the chapters are never hidden behind
		// collapsed groups.
		for (int i = 0; i < volumes.size(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * 从阅读页打开的目录（again）回到原来的阅读页，否则新开阅读页
	 */
	private void openChapter(ChapterInfo chapter) {
		ChapterActivity host = host();
		// A copy is reversed back, so the reader always gets the chapters first to last whatever
		// the display order.
		ArrayList<ChapterInfo> ordered = new ArrayList<ChapterInfo>(chapters);
		if (!ascending) {
			Collections.reverse(ordered);
		}
		LockType.chapters = ordered;
		Intent intent = new Intent(host, ReadActivity.class);
		intent.putExtra("chapterinfo", chapter);
		intent.putExtra("bookid", Integer.parseInt(host.getBookId()));
		intent.putExtra("bookName", host.getBookName());
		intent.putExtra("bookThumb", host.getThumbUrl());
		intent.putExtra("collected", host.isCollected());
		if (host.isAgain()) {
			intent.putExtra("again", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
		host.finish();
	}
}
