/*
 * Lists square themes by type from start. SquareListCall gives the result map start, end, the cdn
 * string and a LabelItem list.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.LabelItem;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 全部主题, 一页从 start 起; 回调结果为 {start, end, cdn, list&lt;LabelItem&gt;}。type 为主题分类(0 全部)
 */
public class ThemeListRequest extends SquareListCall {

    public ThemeListRequest(Context context, int userId, int type, int start) {
        super(context, ApiUrls.SQUARE_THEME_LIST, userId, start, new TypeToken<ArrayList<LabelItem>>() {
        }.getType(), "cdn");
        params.put("type", type);
    }
}
