/*
 * Loads the user's task list with a signed POST and keeps the parsed TaskBead in a field. The
 * callback carries no data: on success the caller reads the result through getTask, which holds
 * the last successful load. Failures leave the previous task in place.
 */
package cn.qualelor.cartoon.presenter;

import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.TaskBead;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.LoadCallback;

import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class TaskRepository {

    private TaskBead task;

    public TaskRepository() {
    }

    /**
     * callback may be null, in which case results are only stored.
     */
    public void loadTasks(int userId, final LoadCallback callback) {
    	HashMap<String, String> params = new HashMap<>();
    	params.put("userid", ""+userId);
    	
        RequestBuilder requestBuilder = HttpClient.post().url(ApiUrls.TASK_LIST);
        requestBuilder.params(params).sign(true, null).build().execute(new ResultCallback2() {

			@Override
			public void onError(Call call, Exception e, int id) {
				if (callback != null) {
                    callback.onFailure("");
                }
			}

			@Override
			public void onResponse(String response, int id) {
				// Success needs a non-empty response, code 0 and a non-empty data object; any
				// other case falls through to onFailure("").
				if (!TextUtils.isEmpty(response)) {
					JsonUtils jsonUtils = new JsonUtils();
		            final int code = jsonUtils.getJsonIntValue(response, "code");
		            if (code == 0) {
		                final String dataStr = jsonUtils.getJsonStringValue(response, "data");
		                if (!TextUtils.isEmpty(dataStr)) {
		                    // The data object nests two arrays, data and extra; each is parsed
		                    // into its own typed list, and both are set on a new TaskBead.
		                    final String data = jsonUtils.getJsonStringValue(dataStr, "data");
		                    final String extra = jsonUtils.getJsonStringValue(dataStr, "extra");
		                  
		                    List<TaskBead.Mydata> dataList = jsonUtils.parseList(data, TaskBead.Mydata.class);
		                    List<TaskBead.MyExtra> extraList = jsonUtils.parseList(extra, TaskBead.MyExtra.class);

		                    TaskBead taskBead = new TaskBead();
		                    taskBead.setData(dataList);
		                    taskBead.setExtra(extraList);
		                    setTask(taskBead);
		                   
		                    if (callback != null) {
		                        callback.onSuccess("");
		                    }
		                    // Returning here keeps the failure callback below from also firing.
		                    return;
		                }
		            }
				}
				
				if (callback != null) {
                    callback.onFailure("");
                }
			}
		});
    }

    public TaskBead getTask() {
        return task;
    }

    public void setTask(TaskBead task) {
        this.task = task;
    }
}
