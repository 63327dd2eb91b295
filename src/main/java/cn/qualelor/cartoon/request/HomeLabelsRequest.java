/*
 * Fetches the home page's recommended labels page by page and hands them to the shared callback as
 * a map. The constructor queues user, home and start as request parameters, and buildRequest
 * points the base task at HOME_LABELS_URL and runs it. onSuccess then turns the response's
 * data.data array into LabelItem objects. The callback map holds "start" (the requested offset),
 * "end", "cdn" and, when the array is present, "list"; missing or null fields fall back to 0 or
 * "".
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页推荐主题
 *
 */
public class HomeLabelsRequest extends RequestTask {

	/**
	 * Kept so the result echoes the offset this request asked for; the response's own start value
	 * is never read.
	 */
	private int start=0;
	
	public HomeLabelsRequest(Context context,int userId,int home,int start){
		super(context);
		setUserId(userId);
		putParam("home", home);
		putParam("start", start);
		this.start=start;
	}
	
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("start",start);
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				// isNull is true for both a missing key and a JSON null, so either case yields end
				// 0 and cdn "".
				map.put("end", dataJsonObject.isNull("end")?0:dataJsonObject.getInt("end"));
				map.put("cdn", dataJsonObject.isNull("cdn")?"":dataJsonObject.getString("cdn"));
				// Without an inner data array the map gets no "list" key, yet the callback still
				// fires with start, end and cdn.
				if(dataJsonObject.has("data")){
					JSONArray jsonObjects=dataJsonObject.getJSONArray("data");
					ArrayList<LabelItem> list=new ArrayList<LabelItem>();
					for(int i=0,il=jsonObjects.length();i<il;i++){
						JSONObject jsonObject=jsonObjects.getJSONObject(i);
						LabelItem bean=new LabelItem();
						bean.setId(jsonObject.isNull("id")?0:jsonObject.getInt("id"));
						bean.setTitle(jsonObject.isNull("title")?"":jsonObject.getString("title"));
						bean.setThumb(jsonObject.isNull("thumb")?"":jsonObject.getString("thumb"));
						bean.setLabel_id(jsonObject.isNull("label_id")?"":jsonObject.getString("label_id"));
						bean.setLabelname(jsonObject.isNull("labelname")?"":jsonObject.getString("labelname"));
						bean.setCreate_time(jsonObject.isNull("create_time")?"":jsonObject.getString("create_time"));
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
			// A malformed field, such as a non-numeric id, aborts the whole parse; the callback is
			// not called and the error is only printed.
			e.printStackTrace();
		}
	}


	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.HOME_LABELS_URL);
		return execute();
	}
	

}
