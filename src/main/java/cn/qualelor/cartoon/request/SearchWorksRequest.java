/*
 * Searches works by text and returns one page of SquareWork items, each with its page pictures,
 * through the shared callback map. The constructor URL-encodes the text once and stores it with
 * user and start. buildRequest appends these to SEARCH_WORKS_URL itself, and handleResponse defers
 * to parseResponse. onSuccess fills the map with "start" (the requested offset), "end" and, when
 * data.data exists, "list". Unlike most requests here, a JSON parse failure is reported through
 * notifyError.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品搜索
 */
public class SearchWorksRequest extends RequestTask {

	private int userId;
	/**
	 * Holds the UTF-8 encoded text; content must not be null, or encode throws
	 * NullPointerException in the constructor.
	 */
	private String encodedContent;
	private int start;
	private WorksCallback listener;
	
	public SearchWorksRequest(Context context,int userId,int start,String content){
		super(context);
		this.start=start;
		this.userId=userId;
		try {
			encodedContent=URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public interface WorksCallback{
		public void onWorksLoaded(int start,int end,List<SquareWork> list);
	}
	
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			
			Map<String,Object> map=new HashMap<String,Object>();
			// Default end for when the response leaves it out: a request with start 20 and no
			// "end" reports end 20, an empty range.
			int len=this.start;
			map.put("start", this.start);
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				map.put("end", dataJsonObject.isNull("end")?len:dataJsonObject.getInt("end"));
				if(dataJsonObject.has("data")){
					JSONArray jsonObjects=dataJsonObject.getJSONArray("data");
					ArrayList<SquareWork> list=new ArrayList<SquareWork>();
					for(int i=0,il=jsonObjects.length();i<il;i++){
						JSONObject jsonObject=jsonObjects.getJSONObject(i);
						SquareWork bean=new SquareWork();
						bean.setId(jsonObject.isNull("id")?0:jsonObject.getInt("id"));
						bean.setUserid(jsonObject.isNull("userid")?0:jsonObject.getInt("userid"));
						bean.setAuthor(jsonObject.isNull("author")?"":jsonObject.getString("author"));
						// praise, status, w, h and size are kept as strings here, while counts and
						// ids are read as ints.
						bean.setPraise(jsonObject.isNull("praise")?"":jsonObject.getString("praise"));
						bean.setStatus(jsonObject.isNull("status")?"":jsonObject.getString("status"));
						bean.setPage_count(jsonObject.isNull("page_count")?0:jsonObject.getInt("page_count"));
						bean.setContent(jsonObject.isNull("content")?"":jsonObject.getString("content"));
						bean.setTime(jsonObject.isNull("time")?"":jsonObject.getString("time"));

						bean.setThumb(jsonObject.isNull("thumb")?"":jsonObject.getString("thumb"));
						bean.setW(jsonObject.isNull("w")?"":jsonObject.getString("w"));

						bean.setH(jsonObject.isNull("h")?"":jsonObject.getString("h"));
						bean.setSize(jsonObject.isNull("size")?"":jsonObject.getString("size"));
						bean.setHead(jsonObject.isNull("head")?"":jsonObject.getString("head"));
						bean.setPraised(jsonObject.isNull("praised")?0:jsonObject.getInt("praised"));
						
						bean.setSrc_server_id(jsonObject.isNull("src_server_id")?0:jsonObject.getInt("src_server_id"));
						bean.setDanmu_count(jsonObject.isNull("danmu_count")?0:jsonObject.getInt("danmu_count"));
						bean.setShare_count(jsonObject.isNull("share_count")?0:jsonObject.getInt("share_count"));
						bean.setComment_num(jsonObject.isNull("comment_num")?0:jsonObject.getInt("comment_num"));
						
						// When work_pic is missing or null, setWork_pic is not called for this
						// work.
						if(!jsonObject.isNull("work_pic")){
							JSONArray pictures=jsonObject.getJSONArray("work_pic");
							ArrayList<WorkPic> workPics=new ArrayList<WorkPic>();
							// Pictures are kept in array order with their page numbers as sent;
							// they are not sorted by page.
							for(int j=0,jl=pictures.length();j<jl;j++){
								JSONObject picJson=pictures.getJSONObject(j);
								WorkPic workPic=new WorkPic();
								workPic.setId(picJson.isNull("id")?0:picJson.getInt("id"));
								workPic.setPage(picJson.isNull("page")?0:picJson.getInt("page"));
								workPic.setThumb(picJson.isNull("thumb")?"":picJson.getString("thumb"));
								workPic.setWork_id(picJson.isNull("work_id")?0:picJson.getInt("work_id"));
								workPic.setSrc_server_id(picJson.isNull("src_server_id") ? 0: picJson.getInt("src_server_id"));
								workPics.add(workPic);
							}
							bean.setWork_pic(workPics);
						}
						list.add(bean);
					}
					map.put("list", list);
				}
				if(callback!=null){
					callback.onResult(map,params,files);
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A bad field anywhere in the response becomes an error for the caller, and no partial
			// list is delivered.
			notifyError(ApiException.parseError(e));
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url=ApiUrls.SEARCH_WORKS_URL;
		// ui and ui_id are fixed at 0, and start is sent exactly as given.
		url+="&ui="+"0"+"&ui_id="+"0";
		url+="&userid="+userId+"&content="+encodedContent+"&start="+start;
		return sendRequest(url);
	}

	@Override
	protected String handleResponse(String responseData, Message msg)throws ApiException {
		return super.parseResponse(responseData, msg);
	}

}
