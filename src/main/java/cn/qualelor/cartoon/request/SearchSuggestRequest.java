/*
 * Looks up search suggestions for partial input and passes them to a dedicated SuggestCallback
 * instead of the shared result map. The constructor only stores user, text and listener.
 * buildRequest builds the full request URL itself and sends it, and handleResponse delegates to
 * parseResponse. onSuccess maps each entry of data.data to a NameValue whose name is the entry's
 * id and whose value is its match text.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.NameValue;
import cn.qualelor.cartoon.common.RequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索联想
 */
public class SearchSuggestRequest extends RequestTask {

	private int userId;
	private String content;
	private SuggestCallback listener;
	
	public SearchSuggestRequest(Context context,int userId,String content,SuggestCallback listener){
		super(context);
		this.userId=userId;
		this.content=content;
		this.listener=listener;
	}
	
	/**
	 * Receives the parsed suggestions; the list is null when the response's data object has no
	 * inner data array.
	 */
	public interface SuggestCallback{
		public void onSuggestionsLoaded(List<NameValue> suggestions);
	}
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			// Stays null unless the inner array exists, so listeners must handle null as well as
			// an empty list.
			List<NameValue> list=null;
			
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				if(dataJsonObject.has("data")){
					JSONArray jsonObjects=dataJsonObject.getJSONArray("data");
					list=new ArrayList<NameValue>();
					for(int i=0,il=jsonObjects.length();i<il;i++){
						JSONObject jsonObject=jsonObjects.getJSONObject(i);
						NameValue nameValue=new NameValue();
						nameValue.setName(jsonObject.isNull("id")?"":jsonObject.getString("id"));
						nameValue.setValue(jsonObject.isNull("match")?"":jsonObject.getString("match"));
						list.add(nameValue);
					}
				}
				if(listener != null){
					listener.onSuggestionsLoaded(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		String url=ApiUrls.SEARCH_SUGGEST_URL;
		// Falls back to an empty content parameter if encoding fails; content itself must not be
		// null, or encode throws.
		String encodedContent="";
		try {
			encodedContent=URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Parameters go straight into the URL instead of through putParam, with ui and ui_id fixed
		// at 0.
		url+="&ui="+"0"+"&ui_id="+"0";
		url+="&userid="+userId+"&content="+encodedContent;
		return sendRequest(url);
	}

	@Override
	protected String handleResponse(String responseData, Message msg)throws ApiException {
		return super.parseResponse(responseData, msg);
	}

}
