/*
 * Loads one page of a user's messages from a start position and maps each entry onto a WorkInfo.
 * The list and the server's end value are handed to ListCallback. The listener gets onStart from
 * onResponse, onCancel from onError, onLoaded from onSuccess and onFinished from finishLoading.
 * buildRequest sends start and userid after the fixed ui fields, and handleResponse passes the
 * body to the base parser.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.WorkInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListTask extends RequestTask {
    private int userId;
    private ListCallback listener;
    private int start;
    /**
     * Created once in the constructor and only appended to, so the list passed to onLoaded holds
     * every entry parsed by this instance.
     */
    private List<WorkInfo> items;

    public MessageListTask(Context context, int userId, int start, ListCallback listener) {
        super(context);
        this.userId = userId;
        this.listener = listener;
        this.start = start;
        items = new ArrayList<WorkInfo>();
    }

    @Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ResponseHolder holder=(ResponseHolder)msg.obj;
		try {
			JSONObject json=holder.getJson();
			if(json.has("data")){
				JSONObject data=json.getJSONObject("data");
				if(data.has("data")){
				     // A missing or null end becomes 0; otherwise the value is passed to onLoaded
				     // unchanged.
				     int end=data.isNull("end")?0:data.getInt("end");
				     // One cdn value is read for the whole page and copied into each item's theme
				     // field.
				     String cdn = data.isNull("cdn") ? "" : data.getString("cdn");
				     JSONArray array=data.getJSONArray("data");
				     int size = array.length();
					for(int j=0;j<size;j++){
						JSONObject item=array.getJSONObject(j);
						WorkInfo info=new WorkInfo();
						// Server fields go to WorkInfo setters with different names: data_type to
						// status, data_value to title, read_state to pageCount, title to
						// coverPath, content to previewPath and thumb to author. Absent or null
						// fields become 0 or an empty string.
						info.setId(item.isNull("id")?0:item.getInt("id"));
						info.setStatus(item.isNull("data_type")?0:item.getInt("data_type"));
					    info.setTitle(item.isNull("data_value")?"":item.getString("data_value"));
					    info.setPageCount(item.isNull("read_state")?0:item.getInt("read_state"));
					    info.setCoverPath(item.isNull("title")?"":item.getString("title"));
					    info.setPreviewPath(item.isNull("content")?"":item.getString("content"));
					    info.setUpdateTime(item.isNull("time")?0:item.getLong("time"));
					    info.setAuthor(item.isNull("thumb")?"":item.getString("thumb"));
					    info.setTheme(cdn);
						items.add(info);
						
					}
				  // This is reached even for an empty array, so onLoaded can receive an empty
				  // list.
				  if(listener!=null){
					  listener.onLoaded(end, items);
				  }
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 holder.reset();
	}

    @Override
    protected String buildRequest() throws ApiException {
    	String url= ApiUrls.messageListUrl+"&ui=0&ui_id=0&start="+start+"&userid="+userId;
		return sendRequest(url);
    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		if(listener!=null){
			listener.onStart();
		}
	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		if(listener!=null){
			listener.onCancel();
		}
	}

	public interface ListCallback {
        void onLoaded(int end, List<WorkInfo> items);

        void onFinished();
        void onStart();
        void onCancel();
    }
}
