/*
 * Reuses NovelDetailAdapter's rows for a list created empty here and exposed as novels, so callers
 * fill the very list the parent adapter displays.
 */
package cn.qualelor.cartoon.adapter;

import android.content.Context;

import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 创作项目列表: 行与小说分类列表相同, 数据由页面的请求填入 novels
 */
public class NovelProjectAdapter extends NovelDetailAdapter {
	public final List<NovelDetailInfo> novels;

	public NovelProjectAdapter(Context context) {
		this(context, new ArrayList<NovelDetailInfo>());
	}

	private NovelProjectAdapter(Context context, List<NovelDetailInfo> novels) {
		super(context, novels);
		this.novels = novels;
	}
}
