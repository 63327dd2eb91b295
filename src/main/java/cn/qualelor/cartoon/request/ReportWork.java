/*
 * Reports a work through SquareWorkCall, with works_id and the reason sent as "type". result shows
 * a success toast and returns the parsed data object.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.widget.Toast;

import cn.qualelor.cartoon.api2.ApiUrls;

import org.json.JSONObject;

/**
 * 举报作品, reason 为举报原因的序号; 成功时提示
 */
public class ReportWork extends SquareWorkCall {

    public ReportWork(Context context, int userId, int workId, int reason) {
        super(context, ApiUrls.WORK_REPORT_URL, userId);
        params.put("works_id", workId);
        params.put("type", reason);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
        return data;
    }
}
