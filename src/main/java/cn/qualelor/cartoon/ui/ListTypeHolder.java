package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;

import com.google.gson.reflect.TypeToken;

/**
 * The reply type of NovBaseClassyFragment's page request: a page of novels with its start/end.
 */
class ListTypeHolder extends TypeToken<BaseBean<NovelBookCategroyObj>> {

	ListTypeHolder(NovBaseClassyFragment fragment) {
	}
}
