/*
 * Keeps per-chapter local records. The saveRecord overload with an Object extra writes a chapter's
 * image list as JSON. load shows a page's danmu: when connected it loads through the adapter and
 * caches the JSON, and when offline it reads the api client's danmu cache. The Runnable overload
 * prefetches danmu for every image on a background thread. release sets a flag that stops load and
 * the online caching callback.
 */
package cn.qualelor.cartoon.imagepages;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.danmu.DanmuLoader;
import cn.qualelor.cartoon.danmu.PageAdapter;

/**
 * 漫画的本地记录: 下载完的一话的图片列表(离线阅读时 ImagePageLoader.loadChapterImages 读它),
 * 以及阅读页每张图的弹幕: 联网时从服务器取这张图的弹幕放上屏并记到本地(chapter_danmu 表), 不联网时放本地记下的。
 */
public class DownloadRecordWriter {

	private final AppContext appContext;
	/**
	 * Never reset once set, so after release a writer skips load and the online cache write.
	 */
	private boolean released;

	public DownloadRecordWriter(Context context) {
		appContext = AppUtils.getAppContext(context);
	}

	/** 一话下载完: 记下它的图片列表; type 为记录的种类(下载的一话为 0), extra 没有用到时为 null */
	public void saveRecord(int type, int bookId, int chapterId, List<BookImageInfo> images, Object extra) {
		// The list is stored under a data key; type and extra are not read.
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("data", images);
		// The folder is CHAPTER_DATA_PATH + bookId + separator + chapterId. For example, bookId 12
		// and chapterId 345 give a folder ending in 12/345, with images.json inside it.
		CartoonHelper.saveTextFile(AppConstants.CHAPTER_DATA_PATH + bookId + File.separator + chapterId, "images.json",
				new Gson().toJson(record));
	}

	/** 一话的图片载入后: 放当前这张图的弹幕 */
	public void write(int bookId, int chapterId, int imageId, PageAdapter adapter, List<BookImageInfo> images) {
		// Same as load. The images list is passed on, but load does not read it.
		load(bookId, chapterId, imageId, adapter, images);
	}

	/** 翻到一张图: 放这张图的弹幕 */
	public void load(final int bookId, final int chapterId, final int imageId, PageAdapter adapter,
			List<BookImageInfo> images) {
		if (released) {
			return;
		}
		// The branch is chosen once per call; the online branch never reads the local cache.
		if (appContext.isNetworkConnected()) {
			adapter.loadDanmu(new PageAdapter.PageListener() {
				@Override
				public void onLoaded(String json) {
					// Checked again when the reply arrives, so a released writer does not cache
					// it.
					if (!released) {
						appContext.getApiClient().saveDanmuCache(bookId, chapterId, imageId, json);
					}
				}
			});
		} else {
			// Looked up by imageId only, and only the first row's content is used.
			ArrayList<DanmuBean> rows = appContext.getApiClient().getDanmuCache(imageId);
			ArrayList<DanmuBean> list = new ArrayList<DanmuBean>();
			// A null or empty result, or a null content, shows an empty list rather than nothing.
			if (rows != null && rows.size() != 0 && rows.get(0).getContent() != null) {
				list = new Gson().fromJson(rows.get(0).getContent(), new TypeToken<ArrayList<DanmuBean>>() {
				}.getType());
			}
			adapter.showDanmu(list);
		}
	}

	/** 一话下载完: 在后台取各张图的弹幕记到本地, 供不联网时阅读; 记完后执行 onSaved(可为 null) */
	public void saveRecord(int type, final int bookId, final int chapterId, final List<BookImageInfo> images,
			final Runnable onSaved) {
		// Runs on a new plain Thread, so onSaved also runs off the calling thread.
		new Thread() {
			@Override
			public void run() {
				for (BookImageInfo image : images) {
					// One request per image, made one after another; the image id goes into cid.
					String text = DanmuLoader.fetchData(ApiUrls.DANMU_LIST_URL + "?cid=" + image.getId() + "&endid=0",
							appContext);
					try {
						org.json.JSONObject json = new org.json.JSONObject(text);
						// Saves only when code is 0 and data is an array. optInt defaults to -1,
						// so a missing code is not saved.
						if (json.optInt("code", -1) == 0 && json.optJSONArray("data") != null) {
							appContext.getApiClient().saveDanmuCache(bookId, chapterId, image.getId(),
									json.optJSONArray("data").toString());
						}
					} catch (Exception e) {
						// 取不到的图不记, 阅读时再联网取
					}
				}
				// Runs once after every image has been tried, whether or not any were saved.
				if (onSaved != null) {
					onSaved.run();
				}
			}
		}.start();
	}

	/** 阅读页关闭: 之后到的弹幕不再记 */
	public void release() {
		released = true;
	}
}
