/*
 * Searches labels by text and delivers the matches as LabelItem objects through the shared
 * callback map. The constructor URL-encodes the search text and queues it with user, start and the
 * caller's ui name, and buildRequest sends it to SEARCH_LABELS_URL. onSuccess copies userid,
 * content, start, end and cdn from the response's data object rather than from the request, and
 * builds "list" from data.data. Null or missing fields become 0 or "", and the callback only runs
 * when the response has a data object.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLabelsRequest extends RequestTask {

	public SearchLabelsRequest(Context context,int userId,String content,int start,String ui) {
		super(context);
		try {
			setUserId(userId);
			// UTF-8 is supported on every Java platform, so this cannot raise
			// UnsupportedEncodingException; a null content would throw NullPointerException
			// instead.
			putParam("content", URLEncoder.encode(content,"UTF-8"));
			putParam("start", start);
			putParam("ui", ui);
			putParam("ui_id", 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			Map<String,Object> map=new HashMap<String,Object>();
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				map.put("userid", dataJsonObject.isNull("userid")?0:dataJsonObject.getInt("userid"));
				map.put("content", dataJsonObject.isNull("content")?"":dataJsonObject.getString("content"));
				// Unlike the home label request, start comes from the response, so a response that
				// omits it gives 0 whatever offset was sent.
				map.put("start", dataJsonObject.isNull("start")?0:dataJsonObject.getInt("start"));
				map.put("end", dataJsonObject.isNull("end")?0:dataJsonObject.getInt("end"));
				map.put("cdn", dataJsonObject.isNull("cdn")?"":dataJsonObject.getString("cdn"));
				if(dataJsonObject.has("data")){
					JSONArray jsonObjects=dataJsonObject.getJSONArray("data");
					ArrayList<LabelItem> list=new ArrayList<LabelItem>();
					for(int i=0,il=jsonObjects.length();i<il;i++){
						JSONObject jsonObject=jsonObjects.getJSONObject(i);
						LabelItem bean=new LabelItem();
						bean.setId(jsonObject.isNull("id")?0:jsonObject.getInt("id"));
						bean.setTitle(jsonObject.isNull("title")?"":jsonObject.getString("title"));
						bean.setLabel_id(jsonObject.isNull("label_id")?"":jsonObject.getString("label_id"));
						// The creation time is read from the key "creat_time" here, while the home
						// label request reads "create_time".
						bean.setCreate_time(jsonObject.isNull("creat_time")?"":jsonObject.getString("creat_time"));
						bean.setThumb(jsonObject.isNull("thumb")?"":jsonObject.getString("thumb"));
						bean.setLabelname(jsonObject.isNull("labelname")?"":jsonObject.getString("labelname"));
						bean.setWork_num(jsonObject.isNull("work_num")?0:jsonObject.getInt("work_num"));
						bean.setBookid(jsonObject.isNull("bookid")?0:jsonObject.getInt("bookid"));
						bean.setBook_type(jsonObject.isNull("book_type")?0:jsonObject.getInt("book_type"));
						bean.setIntroduction(jsonObject.isNull("introduction")?"":jsonObject.getString("introduction"));
						list.add(bean);
					}
					map.put("list", list);
				}
				if(callback!=null){
					callback.onResult(map,params,files);
				}
				
			}
		} catch (JSONException e) {
			// Any JSONException drops the whole result: no callback is made and only a stack trace
			// is printed.
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.SEARCH_LABELS_URL);
		return execute();
	}

	
}
