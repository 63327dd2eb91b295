package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.qcbean.BaseBean;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The reply type of the mine tab's own-page request (FragmentMine.loadMineInfo): the page data as
 * a JSON object.
 */
class MineInfoTypeToken extends TypeToken<BaseBean<JsonObject>> {

	MineInfoTypeToken(FragmentMine fragment) {
	}
}
