/*
 * Loads one page of works that belong to a theme, optionally narrowed by search text, and hands
 * them with the theme's header fields to the shared callback. Both constructors queue user, theme
 * id and start, and the second also adds URL-encoded content; buildRequest posts to
 * THEME_WORKS_URL. onSuccess copies start, end, title, theme_id, bookid and book_type from the
 * data object and turns data.data into SquareThemeWork items under "list". Null or missing fields
 * become 0 or "", and the callback runs only when the response has a data object.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题下所有的作品
 *
 */
public class ThemeWorksRequest extends RequestTask {

	public ThemeWorksRequest(Context context,int userId,int id,int start) {
		super(context);
		setUserId(userId);
		putParam("id", id);
		putParam("start", start);
	}
	
	/**
	 * content must not be null; encoding with UTF-8 itself cannot fail on a Java platform.
	 */
	public ThemeWorksRequest(Context context,int userId,int id,int start,String content) {
		super(context);
		try {
			setUserId(userId);
			putParam("id", id);
			putParam("start", start);
			putParam("content", URLEncoder.encode(content,"UTF-8"));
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
			Map<String,Object> map=new HashMap<String, Object>();
			// Created up front but only added to the map when the inner data array exists, so
			// callers may find no "list" key.
			ArrayList<SquareThemeWork> list=new ArrayList<SquareThemeWork>();
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				// read but not passed on; fails on a non-numeric value
				if(!dataJsonObject.isNull("userid")){
					dataJsonObject.getInt("userid");
				}
				map.put("start", dataJsonObject.isNull("start")?0:dataJsonObject.getInt("start"));
				map.put("end", dataJsonObject.isNull("end")?0:dataJsonObject.getInt("end"));
				// The theme's title arrives as theme_title but is stored under the key "title".
				map.put("title", dataJsonObject.isNull("theme_title")?"":dataJsonObject.getString("theme_title"));
				map.put("theme_id", dataJsonObject.isNull("theme_id")?0:dataJsonObject.getInt("theme_id"));
				map.put("bookid", dataJsonObject.isNull("bookid")?0:dataJsonObject.getInt("bookid"));
				map.put("book_type", dataJsonObject.isNull("book_type")?0:dataJsonObject.getInt("book_type"));

				if(dataJsonObject.has("data")){
					JSONArray jsondata=dataJsonObject.getJSONArray("data");
					for(int i=0,il=jsondata.length();i<il;i++){
						JSONObject jsonObject=jsondata.getJSONObject(i);
						SquareThemeWork bean=new SquareThemeWork();
						// userid is taken from the item's userid key, id from its id key.
						bean.setUserid(jsonObject.isNull("userid")?0:jsonObject.getInt("userid"));
						bean.setAuthor(jsonObject.isNull("author")?"":jsonObject.getString("author"));
						// Here praise, w and h are read as ints, unlike the work search where they
						// stay strings; a non-numeric value aborts the parse.
						bean.setPraise(jsonObject.isNull("praise")?0:jsonObject.getInt("praise"));
						bean.setContent(jsonObject.isNull("content")?"":jsonObject.getString("content"));
						bean.setThumb(jsonObject.isNull("thumb")?"":jsonObject.getString("thumb"));
						bean.setComment_num(jsonObject.isNull("comment_num")?0:jsonObject.getInt("comment_num"));
						bean.setId(jsonObject.isNull("id")?0:jsonObject.getInt("id"));
						bean.setShare_count(jsonObject.isNull("share_count")?0:jsonObject.getInt("share_count"));
						bean.setW(jsonObject.isNull("w")?0:jsonObject.getInt("w"));
						bean.setH(jsonObject.isNull("h")?0:jsonObject.getInt("h"));
						bean.setPage_count(jsonObject.isNull("page_count")?0:jsonObject.getInt("page_count"));
						bean.setSrc_server_id(jsonObject.isNull("src_server_id")?0:jsonObject.getInt("src_server_id"));
						bean.setHead(jsonObject.isNull("head")?"":jsonObject.getString("head"));
						list.add(bean);
					}
					map.put("list", list);
				}
				if(callback!=null){
					callback.onResult(map,params,files);
				}
			}
		} catch (JSONException e) {
			// Any JSONException drops the whole page, with no callback and only a printed stack
			// trace.
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.THEME_WORKS_URL);
		return execute();
	}

	
	
	
}
