/*
 * Searches one god's works. target_id and content are added to the SquareListCall params, and the
 * result map keeps head as an extra string alongside start, end and the SquareDSWork list.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareDSWork;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 在一位大神的作品里按文字搜; 回调结果为 {start, end, head(大神头像), list&lt;SquareDSWork&gt;}
 */
public class KeywordSearchRequest extends SquareListCall {

    public KeywordSearchRequest(Context context, int userId, int godId, int start, String pageName, String keyword) {
        super(context, ApiUrls.GOD_WORKS_URL, userId, start, new TypeToken<ArrayList<SquareDSWork>>() {
        }.getType(), "head");
        params.put("target_id", godId);
        params.put("content", keyword);
        setPageName(pageName);
    }
}
