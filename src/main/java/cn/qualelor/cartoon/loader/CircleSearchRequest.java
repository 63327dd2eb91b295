/*
 * Theme search built on SquareListCall. The base constructor sets the user and the start, this one
 * adds the keyword as content and sets the page name, and the results parse into a LabelItem list
 * with cdn kept as an extra key.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.LabelItem;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 按名字搜主题; 回调结果为 {start, end, cdn, list&lt;LabelItem&gt;}
 */
public class CircleSearchRequest extends SquareListCall {

    public CircleSearchRequest(Context context, int userId, String keyword, int start, String pageName) {
        super(context, ApiUrls.THEME_SEARCH_URL, userId, start, new TypeToken<ArrayList<LabelItem>>() {
        }.getType(), "cdn");
        params.put("content", keyword);
        setPageName(pageName);
    }
}
