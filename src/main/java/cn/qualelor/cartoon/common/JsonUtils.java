/*
 * Converts JSON text from server responses into the app's bean objects and lists, and turns a few
 * objects back into JSON, mostly through one static Gson that uses the date pattern "yyyy-MM-dd
 * HH:mm:ss". Single values are read with org.json's JSONObject, often to unwrap a member such as
 * "data" before the inner text goes to Gson. Instance methods keep no state of their own, so every
 * instance and every static method works through the same shared Gson. Most parsers catch
 * Exception, print it and return null, -1 or 0, so callers must check results, while the few
 * without a try block let Gson's exceptions reach the caller. showScoreReward is the one method
 * with a side effect: it opens a score dialog on the passed Activity.
 */
package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.BannerItem;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.GetScoreBean;
import cn.qualelor.cartoon.bean.MainAdvertiseBead;
import cn.qualelor.cartoon.bean.MyWebViewBead;
import cn.qualelor.cartoon.bean.NewCollectBook;
import cn.qualelor.cartoon.bean.SquareSearchResultBean;
import cn.qualelor.cartoon.bean.ZpAnnouncementComicBead;
import cn.qualelor.cartoon.bean.ZpBannedListBean;
import cn.qualelor.cartoon.bean.ZpChineseCountryBead;
import cn.qualelor.cartoon.bean.ZpChongLimitBead;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.bean.ZpDialogSignBead;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.bean.ZpHotWeeksBead;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean;
import cn.qualelor.cartoon.bean.ZpMainRecommenWorksBean.MyAreaData;
import cn.qualelor.cartoon.bean.ZpRisingBean;
import cn.qualelor.cartoon.bean.ZpSearchUserBean;
import cn.qualelor.cartoon.bean.ZpSessionListBean;
import cn.qualelor.cartoon.bean.ZpThumbUpBean;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.util2.ParameterizedTypeImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Used by every method except parsePropsResponse and parseBaseBean, which build their own
	 * default Gson; the pattern set here applies to java.util.Date fields when they are written
	 * and read.
	 */
	private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Returns the same instance, so code elsewhere parses with the same date pattern as this
	 * class.
	 */
	public static Gson getGson(){return gson;}
	/**
	 * Returns -1 when json is null, is not a JSON object, lacks key, or holds a value getInt
	 * cannot turn into an int, so a real value of -1 looks the same as a failure; a fractional
	 * number is truncated, e.g. {"n":3.9} with key "n" gives 3.
	 */
	public static int getJsonInt(String json, String key) {
		int result = -1;
		try {
			if (json != null) {
				JSONObject objt = new JSONObject(json); // 方法创建json对象
				result = Integer.valueOf(objt.getInt(key));
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			result = -1;
		}
		return result;
	}

	/**
	 * Instance form of getJsonInt with the same results, e.g. {"code":0} with key "code" gives 0
	 * and a missing key gives -1.
	 */
	public int getJsonIntValue(String json, String key) {
		int result = -1;
		try {
			if (json != null) {
				JSONObject objt = new JSONObject(json); // 方法创建json对象
				result = Integer.valueOf(objt.getInt(key));
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			result = -1;
		}
		return result;
	}

	/**
	 * getString coerces non-string values to text, so {"id":12} gives "12" and a nested object
	 * gives its JSON text; null json, malformed JSON or a missing key give null.
	 */
	public String getJsonStringValue(String json, String key) {
		String result = null;
		try {
			if (json != null) {
				JSONObject objt = new JSONObject(json); // 方法创建json对象
				result = objt.getString(key);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			result = null;
		}
		return result;
	}

	/**
	 * Static form of getJsonStringValue, with the same coercion and the same null results.
	 */
	public static String getJsonString(String json, String key) {
		String result = null;
		try {
			if (json != null) {
				JSONObject objt = new JSONObject(json); // 方法创建json对象
				result = objt.getString(key);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			result = null;
		}
		return result;
	}

	/**
	 * A null map returns null rather than the text "null"; an empty map gives "{}".
	 */
	public static String mapToJson(Map<String, String> map) {
		if (map == null) {
			return null;
		} else {
			return gson.toJson(map);
		}
	}

	/**
	 * Gson writes a null array as the text "null"; {"a","b"} becomes ["a","b"].
	 */
	public static String arrayToJson(String[] sarray) {
		return gson.toJson(sarray);
	}

	/**
	 * The caller supplies the complete list Type, usually from a TypeToken; nothing is caught, so
	 * malformed JSON throws a Gson exception to the caller, and null json returns null.
	 */
	public static <T> List<T> parseListWithType(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static List<ZpBannedListBean> parseBannedList(String json) {
		// The anonymous TypeToken subclass keeps the generic element type at runtime; with a raw
		// List type Gson would fill the list with maps instead of ZpBannedListBean objects.
		Type type = new TypeToken<List<ZpBannedListBean>>() {
		}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * Always reads the body as a BaseBean holding a List of PropsInfo, using a fresh default Gson
	 * without the shared date pattern; T only names the cast result, so callers should use
	 * List<PropsInfo> for it, and parse errors propagate.
	 */
	public static <T> BaseBean<T> parsePropsResponse(String json) {
		Gson gson = new Gson();
		Type listType = new TypeToken<BaseBean<List<PropsInfo>>>() {
		}.getType();
		return (BaseBean<T>) gson.fromJson(json, listType);
	}

	/**
	 * Same as parsePropsResponse but with the caller's Type and a catch: any parse failure returns
	 * null, and if listType does not describe a BaseBean the cast fails inside the try, which also
	 * returns null.
	 */
	public static <T> BaseBean<T> parseBaseBean(String json, Type listType) {
		Gson gson = new Gson();
		BaseBean response = null;
		try {
			response = (BaseBean) gson.fromJson(json, listType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * 解析积分json，载入积分奖励界面
	 * 
	 * @param response
	 * @param context
	 */
	public void showScoreReward(String response, Context context) {
		// Expected shape is {"data":{"get_score":{"add_score":..,"add_exp":..,"record":..}}}; an
		// empty response, a missing get_score member or an empty get_score value shows nothing.
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsnobj = new JSONObject(response);
				// getString hands back the nested object as JSON text, which is why each level is
				// parsed again with new JSONObject.
				String strD = jsnobj.getString("data");

				JSONObject dataobj = new JSONObject(strD);
				// 积分（元素）
				if (dataobj.has("get_score")) {
					String strDG = dataobj.getString("get_score");
					if (!TextUtils.isEmpty(strDG)) {
						JSONObject getobj = new JSONObject(strDG);
						// All three keys must be present, because getString throws on a missing
						// one and the catch below then skips the dialog.
						String addSource = getobj.getString("add_score");
						String addExp = getobj.getString("add_exp");
						String Record = getobj.getString("record");

						GetScoreBean scoreBean = new GetScoreBean();
						scoreBean.setRecord("完成任务点赞");
						scoreBean.setAdd_score(addSource);
						scoreBean.setAdd_exp(addExp);
						// context must be an Activity; otherwise the cast throws
						// ClassCastException, the catch swallows it, and no dialog appears.
						AppUtils.showScoreDialog(scoreBean, (Activity) context);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析聊天列表json
	 * @param response
	 * @return
	 */
	public List<ZpSessionListBean> parseSessionList(String response){
		// Only a top-level "code" of 0 leads to parsing "data"; any other code, an empty data
		// value, or any exception, including one thrown inside parseSessionListData, returns null.
		List<ZpSessionListBean> outLists = null;
		try {
			JSONObject jsnobj = new JSONObject(response);
			int code   = jsnobj.getInt("code") ;
			
			if(code == 0){

				String strD = jsnobj.getString("data");
				if(!TextUtils.isEmpty(strD)){
					LinkedList<ZpSessionListBean> listinfo = parseSessionListData(strD);
					if(listinfo!=null){
						outLists =listinfo;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outLists;
		
	}

	/**
	 * Has no try block, so Gson errors propagate; when called from parseSessionList they are
	 * caught there. The TypeToken names LinkedList, so Gson builds that concrete class.
	 */
	public LinkedList<ZpSessionListBean> parseSessionListData(String jString){
		LinkedList<ZpSessionListBean> lists = null;
		Type listType = new TypeToken<LinkedList<ZpSessionListBean>>() {}.getType();
		LinkedList<ZpSessionListBean> listinfo =(LinkedList<ZpSessionListBean>) gson.fromJson(jString, listType);

		if (listinfo == null) {
			return null;
		}else{
			lists = listinfo;
		}
		return lists;

	}

	/**
	 * Expects a bare JSON array; empty input or any parse failure returns null, while "[]" gives
	 * an empty list.
	 */
	public ArrayList<ZpThumbUpBean> parseThumbUpList(String jString){
		ArrayList<ZpThumbUpBean> lists = null;
		try {
			if (!TextUtils.isEmpty(jString)) {
				Type listType = new TypeToken<ArrayList<ZpThumbUpBean>>() {
				}.getType();
				ArrayList<ZpThumbUpBean> listinfo = (ArrayList<ZpThumbUpBean>) gson.fromJson(jString, listType);

				if (listinfo != null) {
					lists = listinfo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lists;

	}

	/**
	 * Gson writes a null list as "null" and an empty list as "[]", and neither is empty text, so
	 * both come back as strings.
	 */
	public String listToJson(List<?> srcItems){
		String jString = gson.toJson(srcItems);
		if (TextUtils.isEmpty(jString)) {
			return null;
		}
		return jString;
	}
	/**
	 * 广场搜索结果json解析（含有data）
	 * @param jString
	 * @return
	 */
	public SquareSearchResultBean parseSquareSearchResult(String jString){
		// Unwraps the "data" member first, e.g. {"data":{...}} passes only the inner object text
		// to Gson; a missing data key or malformed JSON returns null. Use parseSquareSearch when
		// the text is already the inner object.
		SquareSearchResultBean resultBean = null;
		try {
			JSONObject jsonObject = new JSONObject(jString);
			String resultJString = jsonObject.getString("data");
	    	resultBean = gson.fromJson(resultJString,SquareSearchResultBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}
	
	
	/**
	 * Takes the bean object directly, with no wrapper; malformed JSON returns null.
	 */
	public SquareSearchResultBean parseSquareSearch(String jString){
		SquareSearchResultBean resultBean = null;
		try {
	    	resultBean = gson.fromJson(jString,SquareSearchResultBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}
	/**
	 * 广场首页内容json解析（按key取值）
	 * @param jString
	 * @return
	 */
	public ZpMainRecommenWorksBean parseMainRecommendWorks(String jString,String key){
		// key selects which top-level member holds the works object, e.g. key "k" reads
		// {"k":{...}}; empty json or key returns null before any parsing, and a missing key
		// returns null through the catch.
		ZpMainRecommenWorksBean worksBean = null;
		if(TextUtils.isEmpty(jString)){
			return worksBean;	
		}
		if(TextUtils.isEmpty(key)){
			return worksBean;	
		}
		try {
			JSONObject jsonObject = new JSONObject(jString);
			String resultJString = jsonObject.getString(key);
			worksBean = gson.fromJson(resultJString,ZpMainRecommenWorksBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return worksBean;
	}
	
	/**
	 * 广场广告集合
	 * @param jString
	 * @return
	 */
	public List<ZpAnnouncementComicBead> parseAnnouncementComics(String jString){
		// Declared as List but built as a LinkedList; empty input or a parse failure returns null.
		List<ZpAnnouncementComicBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			Type listType = new TypeToken<LinkedList<ZpAnnouncementComicBead>>() {}.getType();
			result =gson.fromJson(jString,listType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 广场基本的banner数据列表
	 * @param jString
	 * @return
	 */
	public List<BannerItem> parseCommonItemList(String jString ,String dataKey){
		// The value under dataKey must itself be a JSON array, whose text is given to Gson as a
		// LinkedList of BannerItem; empty json or dataKey, a missing key or malformed JSON returns
		// null.
		List<BannerItem> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		if(TextUtils.isEmpty(dataKey)){
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(jString);
			String resultJString = jsonObject.getString(dataKey);
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<BannerItem>>() {}.getType();
				result =gson.fromJson(resultJString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 广场广告列表数据
	 * @param jString
	 * @return
	 */
	public List<MainAdvertiseBead> parseAdvertiseList(String jString ,String dataKey){
		// Same steps as parseCommonItemList, producing MainAdvertiseBead elements from the array
		// under dataKey.
		List<MainAdvertiseBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		if(TextUtils.isEmpty(dataKey)){
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(jString);
			String resultJString = jsonObject.getString(dataKey);
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<MainAdvertiseBead>>() {}.getType();
				result =gson.fromJson(resultJString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 广场list列表数据(mytag)
	 * @param jString
	 * @return
	 */
	public LinkedList<MyAreaData> parseMyAreaDataList(String jString){
		// Expects bare array text, already unwrapped by the caller, and fills a LinkedList of the
		// nested MyAreaData type; empty input or a failure returns null.
		LinkedList<MyAreaData> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<MyAreaData>>() {}.getType();
				result =(LinkedList<MyAreaData>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 广场list热辑（hot）
	 * @param jString
	 * @return
	 */
	public LinkedList<ZpHotWeeksBead> parseHotWeeksList(String jString){
		// Same pattern as parseMyAreaDataList for ZpHotWeeksBead; "[]" yields an empty list, not
		// null.
		LinkedList<ZpHotWeeksBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<ZpHotWeeksBead>>() {}.getType();
				result =(LinkedList<ZpHotWeeksBead>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 广场list列表数据(升级榜)
	 * @param jString
	 * @return
	 */
	public LinkedList<ZpRisingBean> parseRisingList(String jString){
		// Same bare-array pattern, producing ZpRisingBean elements.
		LinkedList<ZpRisingBean> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<ZpRisingBean>>() {}.getType();
				result =(LinkedList<ZpRisingBean>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public int  getRowSum (String json) {
		// Reads data.row_sum, e.g. {"data":{"row_sum":37}} gives 37; a missing data or row_sum, an
		// empty data value or malformed JSON leaves the default 0, so 0 also stands for failure.
		int row_sum = 0;
		try {
			JSONObject jsonObject = new JSONObject(json);
			String data = jsonObject.getString("data");
			if(!TextUtils.isEmpty(data)){
			JSONObject obj = new JSONObject(data);
			row_sum = obj.getInt("row_sum");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row_sum;
	}
	/**
	 *漫园 解析漫画收藏
	 * @param jString
	 * @return
	 */
	public LinkedList<NewCollectBook> parseCollectBookList(String jString){
		// Bare JSON array of NewCollectBook into a LinkedList; null on empty input or failure.
		LinkedList<NewCollectBook> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<NewCollectBook>>() {}.getType();
				result =(LinkedList<NewCollectBook>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 漫园 解析我加入的圈子
	 * @param jString
	 * @return
	 */
	public LinkedList<ZpJoinedCircleBean> parseJoinedCircleList(String jString){
		// Bare JSON array of ZpJoinedCircleBean into a LinkedList; null on empty input or failure.
		LinkedList<ZpJoinedCircleBean> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<ZpJoinedCircleBean>>() {}.getType();
				result =(LinkedList<ZpJoinedCircleBean>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 漫园 解析小说收藏
	 * @param jString
	 * @return
	 */
	public LinkedList<NovelBookCollect> parseNovelCollectList(String jString){
		// Bare JSON array of NovelBookCollect into a LinkedList; null on empty input or failure.
		LinkedList<NovelBookCollect> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<NovelBookCollect>>() {}.getType();
				result =(LinkedList<NovelBookCollect>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 漫园 解析string 类型列表
	 * @param jString
	 * @return
	 */
	public LinkedList<String> parseStringList(String jString){
		// For example ["a","b"] gives a LinkedList holding "a" then "b"; empty input or malformed
		// JSON returns null.
		LinkedList<String> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<LinkedList<String>>() {}.getType();
				result =(LinkedList<String>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * parseCircleDetailPostList解析圈子详情页列表
	 * @param jString
	 * @return
	 */
	public ArrayList<CircleDetailPostInfo> parseCircleDetailPostList(String jString){
		// Parses into an ArrayList rather than a LinkedList; null on empty input or failure.
		ArrayList<CircleDetailPostInfo> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<ArrayList<CircleDetailPostInfo>>() {}.getType();
				result =(ArrayList<CircleDetailPostInfo>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * parseSearchUserList解析用户搜索
	 * @param jString
	 * @return
	 */
	public ArrayList<ZpSearchUserBean> parseSearchUserList(String jString){
		// Bare JSON array of ZpSearchUserBean into an ArrayList; null on empty input or failure.
		ArrayList<ZpSearchUserBean> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<ArrayList<ZpSearchUserBean>>() {}.getType();
				result =(ArrayList<ZpSearchUserBean>)gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * parseFansMedalList解析已拥有的所有勋章
	 * @param jString
	 * @return
	 */
	public List<ZpFansMedalBead> parseFansMedalList(String jString){
		// Declared as List but built as an ArrayList of ZpFansMedalBead; null on empty input or
		// failure.
		ArrayList<ZpFansMedalBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<ArrayList<ZpFansMedalBead>>() {}.getType();
				result =gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * parseCommentsRequestList解析出集合
	 * @param jString
	 * @return
	 */
	public List<ZpComicCommentsRequerBead> parseCommentsRequestList(String jString){
		// Bare JSON array into an ArrayList of ZpComicCommentsRequerBead; null on empty input or
		// failure.
		ArrayList<ZpComicCommentsRequerBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<ArrayList<ZpComicCommentsRequerBead>>() {}.getType();
				result =gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * parseChineseCountryList解析出集合
	 * @param jString
	 * @return
	 */
	public List<ZpChineseCountryBead> parseChineseCountryList(String jString){
		// Bare JSON array into an ArrayList of ZpChineseCountryBead; null on empty input or
		// failure.
		ArrayList<ZpChineseCountryBead> result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
			if(!TextUtils.isEmpty(jString)){
				Type listType = new TypeToken<ArrayList<ZpChineseCountryBead>>() {}.getType();
				result =gson.fromJson(jString,listType);
				if (result == null) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * parseCommentsRequest将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public ZpComicCommentsRequerBead parseCommentsRequestBead(String jString){
		// Input must be a single JSON object; an array or malformed text makes Gson throw, which
		// is caught and turned into null.
		ZpComicCommentsRequerBead result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,ZpComicCommentsRequerBead.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public ZpChongLimitBead parseChongLimitBead(String jString){
		// Single JSON object into ZpChongLimitBead; empty input or a parse failure returns null.
		ZpChongLimitBead result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,ZpChongLimitBead.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public ZpFansMedalBead parseFansMedalBead(String jString){
		// Single JSON object into ZpFansMedalBead, the one-item form of parseFansMedalList; null
		// on empty input or failure.
		ZpFansMedalBead result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,ZpFansMedalBead.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public ZpDialogSignBead parseDialogSignBead(String jString){
		// Single JSON object into ZpDialogSignBead; null on empty input or failure.
		ZpDialogSignBead result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,ZpDialogSignBead.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public CoinRank parseCoinRank(String jString){
		// Single JSON object into CoinRank; null on empty input or failure.
		CoinRank result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,CoinRank.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 将json解析成单个bean
	 * @param jString
	 * @return
	 */
	public GetScoreBean parseGetScoreBean(String jString){
		// Single JSON object into GetScoreBean through the shared Gson; null on empty input or
		// failure.
		GetScoreBean result = null;
		if(TextUtils.isEmpty(jString)){
			return result;
		}
		try {
				result =gson.fromJson(jString,GetScoreBean.class);
				if (result == null) {
					return null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/** 解析json成对应类型的对象 */
	@SuppressWarnings("unchecked")
	public <T> List<T> parseList(String jString, Class<T> clazz) {
		// Empty json or a null clazz returns null before any parsing, and any parse failure also
		// returns null.
		List<T> result = null;
		if (TextUtils.isEmpty(jString)) {
			return result;
		}
		if (clazz == null) {
			return result;
		}
		try {
			// The element type comes from clazz at runtime, because a TypeToken can only capture a
			// type written in source, not a Class held in a variable; List is an interface, so
			// Gson builds its default ArrayList.
			ParameterizedTypeImpl listType = new ParameterizedTypeImpl(List.class,new Class<?>[] { clazz });
			result = (List<T>) gson.fromJson(jString, listType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**将MyWebViewBead转成json字符串*/
	public String webViewBeadToJson(MyWebViewBead bead){
		// A null bead gives an empty string, neither null nor the text "null".
		String response = "";
		if(bead !=null){
			response = gson.toJson(bead);
		}
		return response;
	}

}
