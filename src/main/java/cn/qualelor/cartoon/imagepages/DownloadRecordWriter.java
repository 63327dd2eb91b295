package cn.qualelor.cartoon.imagepages;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.DanmuBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.danmu.PageAdapter;

/**
 * 阅读页每张图的弹幕记录: 联网时从服务器取这张图的弹幕放上屏, 并记到本地(chapter_danmu 表);
 * 不联网时放本地记下的。
 */
public class DownloadRecordWriter {

	private final AppContext appContext;
	private boolean released;

	public DownloadRecordWriter(Context context) {
		appContext = AppUtils.getAppContext(context);
	}

	/** 一话的图片载入后: 放当前这张图的弹幕 */
	public void write(int bookId, int chapterId, int imageId, PageAdapter adapter, List<BookImageInfo> images) {
		load(bookId, chapterId, imageId, adapter, images);
	}

	/** 翻到一张图: 放这张图的弹幕 */
	public void load(final int bookId, final int chapterId, final int imageId, PageAdapter adapter,
			List<BookImageInfo> images) {
		if (released) {
			return;
		}
		if (appContext.isNetworkConnected()) {
			adapter.loadDanmu(new PageAdapter.PageListener() {
				@Override
				public void onLoaded(String json) {
					if (!released) {
						appContext.getApiClient().saveDanmuCache(bookId, chapterId, imageId, json);
					}
				}
			});
		} else {
			ArrayList<DanmuBean> rows = appContext.getApiClient().getDanmuCache(imageId);
			ArrayList<DanmuBean> list = new ArrayList<DanmuBean>();
			if (rows != null && rows.size() != 0 && rows.get(0).getContent() != null) {
				list = new Gson().fromJson(rows.get(0).getContent(), new TypeToken<ArrayList<DanmuBean>>() {
				}.getType());
			}
			adapter.showDanmu(list);
		}
	}

	/** 阅读页关闭: 之后到的弹幕不再记 */
	public void release() {
		released = true;
	}
}
