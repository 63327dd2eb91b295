package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;

import com.google.gson.reflect.TypeToken;

/**
 * The reply type of a novel page request (NovBaseClassyFragment, NovelProjectActivity): a page of
 * novels with its start/end.
 */
class ListTypeHolder extends TypeToken<BaseBean<NovelBookCategroyObj>> {

	ListTypeHolder(Object requester) {
	}
}
