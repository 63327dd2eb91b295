/*
 * Searches works inside one theme. id and content are added to the SquareListCall params, and the
 * result map keeps title as an extra key with a SquareThemeWork list.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareThemeWork;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 在一个主题里按文字或作者搜作品; 回调结果为 {start, end, title(主题名), list&lt;SquareThemeWork&gt;}
 */
public class ThemeSearchRequest extends SquareListCall {

    public ThemeSearchRequest(Context context, int userId, int themeId, int start, String keyword) {
        super(context, ApiUrls.THEME_WORKS_URL, userId, start, new TypeToken<ArrayList<SquareThemeWork>>() {
        }.getType(), "title");
        params.put("id", themeId);
        params.put("content", keyword);
    }
}
