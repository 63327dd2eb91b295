/*
 * Runs a signed search request for one kind of result, chosen at construction, and passes the
 * parsed list to a JoinedCircleListener. The loading flag lets only one request run at a time. It
 * is cleared when a request starts and set again on a network error or once a response has been
 * handled. A response with code 0 and non-empty data is sent by type to one of three parsers. Each
 * parser calls onLoaded with the list and the response's end value, or calls onFailed. Square
 * results also update cdn, which getCdn returns.
 */
package cn.qualelor.cartoon.presenter;

import android.text.TextUtils;

import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.SquareSearchResultBean;
import cn.qualelor.cartoon.bean.ZpSearchUserBean;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.JoinedCircleListener;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class SearchResultLoader {
	
	private JoinedCircleListener listener = null;
	/**
	 * The type passed to the constructor. 0 sends no request; 1 parses posts, 2 square results, 3
	 * users.
	 */
	private int type = 0;
	/**
	 * Set from the most recent parsed square result, even when that result's list is empty; empty
	 * until then.
	 */
	private String cdn = "";
	/**
	 * True when a new search may start.
	 */
	private boolean loading = true;
	
	
	public String getCdn() {
		return cdn;
	}

	public SearchResultLoader(JoinedCircleListener listener,int type){
		
		this.listener = listener;
		this.type = type;
		
	}
	
	
	public void search(int userId,String str,int click,int start){
		
		
		// A call made while a request is pending is dropped without any listener callback.
		if(loading){
			
			loading = false;
			if (type!=0) {

				Map<String, String> params = new HashMap<String, String>();

				params.put("userid", userId + "");

				params.put("str", str);
				params.put("start", start+"");
				params.put("click", click+"");
				params.put("type", type+"");
				HttpClient.get().params(
						params).url(ApiUrls.SEARCH_URL).sign(true,
						"sc").build()
						.execute(new ResultCallback2() {
							
							
							@Override
							public void onResponse(Object response, int id) {
								
								handleResponse((String) response, id);
								
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								

								if(listener != null){
									
									// Network errors report 0. Bad or empty responses report -1 or
									// the response's end value.
									listener.onFailed("",0);
									
								}
								
								loading = true;
								
							}
							
							
							public void handleResponse(String response, int id) {
								
								JsonUtils j = new JsonUtils();
								
								int code = JsonUtils.getJsonInt(response, "code");
								
								if (code == 0) {
								
									String data = j.getJsonStringValue(
											response, "data");
									if (!TextUtils.isEmpty(data)) {
										
										
										
										if(type==1){
											parsePostList(j,data);
										}
										else if(type==2){
											parseSquareResults(j,data);
										}
										else if(type==3){
											parseUserList(j,data);
										}
										
										
										
									
									}else{
										
										if(listener != null){
									
											listener.onFailed("",-1);
											
										}	
										
									}
									
									// Reset only after the parser has run, so a listener that
									// starts the next search from onLoaded or onFailed finds
									// loading still false and that search is dropped.
									loading = true;
								}else{
									
									
									if(listener != null){
										listener.onFailed("",-1);
									}
									
									loading = true;
									
								}
								
								
								

							}
						});
		
				
			}
		}
					
		
		
		
		
	}
	
	private void parsePostList(JsonUtils j,String data) {

		if (j == null) {
			j = new JsonUtils();
		}

		String str = j.getJsonStringValue(data, "data");
		// The end value read here goes to the listener on both outcomes.
		int end = j.getJsonIntValue(data, "end");

		ArrayList<CircleDetailPostInfo> list = j.parseCircleDetailPostList(str);
		// A null or empty parsed list is reported through onFailed, still carrying the end value.
		if (list != null && list.size() > 0) {
			
			if(listener != null){
	
				listener.onLoaded(list,end);
				
			}

		} else {

			if(listener != null){
				
				listener.onFailed("",end);
			
			}

		}
	}
	
	private void parseSquareResults(JsonUtils j,String data){
		
		if (j == null) {
			j = new JsonUtils();
		}

		
		SquareSearchResultBean sb = j.parseSquareSearch(data);
		// A null parse reports -1, and the block below is skipped, so cdn keeps its old value.
		if(sb==null && listener != null){
			listener.onFailed("",-1);
		}
		if(sb!=null){
			
			// Updated before the list is checked, so a result with an empty list still changes
			// cdn.
			this.cdn = sb.getCdn();
			
			ArrayList<SquareSearchResultBean.SquareSearchResultItemBean> list = sb.getData();
			
			int end = sb.getEnd();
			
			if (list != null && list.size() > 0) {

				
				if(listener != null){
					
					listener.onLoaded(list,end);
					
				}

			} else {
				
				if(listener != null){

					listener.onFailed("",end);
					
				}

			}
			
			
		}
		
		
	}
	
	private void parseUserList(JsonUtils j,String data){
		
		if (j == null) {
			j = new JsonUtils();
		}

		
		String str = j.getJsonStringValue(data, "data");
		int end = j.getJsonIntValue(data, "end");

		ArrayList<ZpSearchUserBean> list = j.parseSearchUserList(str);
		if (list != null && list.size() > 0) {
			
			if(listener != null){
	
				listener.onLoaded(list,end);
				
			}

		} else {

			if(listener != null){
				
				listener.onFailed("",end);
			
			}

		}
		
		
	}
	
	
}
