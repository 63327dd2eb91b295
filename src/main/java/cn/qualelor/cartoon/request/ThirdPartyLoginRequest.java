/*
 * Logs in with a third-party account and keeps that identity in the SharedPreferences file
 * platform_data. buildRequest posts platform, uid, head and name as multipart data. onSuccess
 * parses the returned UserInfo2, updates the app's current user and saves the identity with its
 * bind flag. It then either starts MainActivity or finishes the current activity, depending on
 * action. The static helpers read that stored record and update its valid and bind flags: isValid
 * checks the valid flag and isBound and isUnbound check the bind flag, while logout and invalidate
 * clear the valid flag.
 */
package cn.qualelor.cartoon.request;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登陆接口
 */
public class ThirdPartyLoginRequest extends RequestTask {
	
	/**
	 * Keys for both the preferences file and the map returned by getPlatformInfo.
	 */
	public static final String KEY_FROM = "platform_from";
	public static final String KEY_UID = "platform_uid";
	public static final String KEY_NAME = "platform_name";
	public static final String KEY_HEAD = "platform_head";
	public static final String KEY_VALID = "platform_valid";
	public static final String KEY_BIND = "platform_bind";
	public static final String KEY_ACCORD_LOGIN = "platform_accord_login";
	/**
	 * Values for the platform field; the platform string is sent to the server and stored as
	 * given.
	 */
	public static final String PLATFORM_SINA = "sina";
	public static final String PLATFORM_QQ = "qq";
	public static final String PLATFORM_WEIXIN = "weixin";
	public static final String PLATFORM_OWN = "own";
	public static final String PLATFORM_HUAWEI = "huawei";
	public static final String PREF_NAME = "platform_data";


	
	private String platform;
	
	private String uid;
		
	private String head;
	
	private String name;
	
	private LoginCallback listener;
	
	private int action;
	
	public interface LoginCallback {
		
		void onStart();
		
		void onError(String platform, String uid, String head, String name, int action);
		
		void onSuccess(String platform, String uid, String head, String name, UserInfo2 userInfo, int action);
	}

	/**
	 * Each string is copied with new String, so a null platform, uid, head or name throws
	 * NullPointerException here.
	 */
	public ThirdPartyLoginRequest(Activity activity,  String platform, String uid, String head, String name, 
			LoginCallback callback, int action) {
		
		super(activity);		
		this.platform = new String(platform);
		this.uid = new String(uid);
		this.head = new String(head);
		this.name = new String(name);
		this.listener = callback;
		this.action = action;
		
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ResponseHolder holder = (ResponseHolder) msg.obj;
		UserInfo2 userInfo = null;
				
		
		try {
			JSONObject json = holder.getJson();
			if (json.has("data")) {				
				
				json = json.getJSONObject("data");						
				userInfo = new UserInfo2();
				UserInfo2.parseJson(userInfo, json);
				// The user is marked as non-guest and the login account is set from the parsed
				// account before the app's user info is updated.
				userInfo.setGuest(false);
				
				userInfo.setLoginAccount(userInfo.getAccount());
				AppUtils.getAppContext(context).updateUserInfoFrom(userInfo);
				
				// A reply without bind is stored as "0", which isBound reads as not bound.
				String bind = json.has("bind") ? json.getString("bind") : "0";				
				saveLogin(getContext(), platform, uid, head, name, bind);
	
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
		// Navigation runs even when data is missing or parsing failed; in those cases the listener
		// receives a null userInfo.
		if (action == 1) {
			
			AppUtils.startActivity(context, MainActivity.class, true);
			
		}
		else {
			
			getActivity().finish();
			
		}
		
		if (listener != null) {
			
			listener.onSuccess(platform, uid, head, name, userInfo, this.action);
			
		}
		
		holder.reset();
		
	}

	@Override
	protected String buildRequest() throws ApiException {
		
    	Map<String, Object> params = new HashMap<String, Object>();
    	
    	params.put("platform", platform);
    	params.put("uid", uid);
    	params.put("head", head);
    	params.put("name", name);
		
		return sendMultipart(ApiUrls.PLATFORM_LOGIN_URL, params, null);
	}

	@Override
	protected String handleResponse(String url, Message msg)
			throws ApiException {
		
		return super.parseResponse(url, msg);
	}
	
	@Override
	protected void onResponse(Message msg) {
		// A plain response, after the base handling, is reported to the listener as a login error.
		super.onResponse(msg);
		if (listener != null) {
			
			listener.onError(platform, uid, head, name, action);
			
		}
		
	}
	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		
		if (listener != null) {
			
			listener.onError(platform, uid, head, name, action);
			
		}
	}
	
	@Override
	protected void finishLoading() {
		super.finishLoading();
		
		if (listener != null) {
			
			// onStart is sent after the base finishLoading has run.
			listener.onStart();
			
		}
		
	}
	
	/**
	 * Overwrites every stored field, sets valid to "1" and accord_login to "false", and commits
	 * synchronously.
	 */
	public static void saveLogin(Context context, String platform, String uid, String head, String name, String bind) {
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(KEY_FROM, platform);
		editor.putString(KEY_UID, uid);
		editor.putString(KEY_NAME, name);
		editor.putString(KEY_HEAD, head);
		editor.putString(KEY_VALID, "1");
		editor.putString(KEY_BIND, bind);
		editor.putString(KEY_ACCORD_LOGIN, String.valueOf(false));
		
		editor.commit();
		
	}
	
	/**
	 * Missing keys default to "" for the identity fields, "0" for valid and bind, and "false" for
	 * accord_login.
	 */
	public static Map<String, String> getPlatformInfo(Context context) {
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		Map<String, String> map = null;
		if (preferences != null) {
			
			map = new HashMap<String, String>();
			
			map.put(KEY_FROM, preferences.getString(KEY_FROM, ""));
			map.put(KEY_UID, preferences.getString(KEY_UID, ""));
			map.put(KEY_NAME, preferences.getString(KEY_NAME, ""));
			map.put(KEY_HEAD, preferences.getString(KEY_HEAD, ""));
			map.put(KEY_VALID, preferences.getString(KEY_VALID, "0"));
			map.put(KEY_BIND, preferences.getString(KEY_BIND, "0"));
			map.put(KEY_ACCORD_LOGIN, preferences.getString(KEY_ACCORD_LOGIN, String.valueOf(false)));
			
		}
		
		return map;
	}
	
	public static boolean isBound(Context context) {
		
		Map<String, String> map = getPlatformInfo(context);
		
		boolean bound = false;
		if (isValid(map)) {
			
			String bind = map.get(KEY_BIND);
			// For example, a valid record with bind "1" is bound, while bind "0" or "" is not.
			bound = ((bind != null) && !bind.isEmpty() && bind.compareTo("0") != 0);
			
		}
		
		return bound;
	}
	
	/**
	 * This is not the negation of isBound: when the record is invalid, for example after logout,
	 * both return false.
	 */
	public static boolean isUnbound(Context context) {
		
		Map<String, String> map = getPlatformInfo(context);
		
		if (isValid(map)) {
			
			String bind = map.get(KEY_BIND);
			if ((bind == null) || bind.isEmpty() || bind.compareTo("0") == 0) {
				
				return true;
				
			}
			
		}
		
		return false;
		
	}
	
	public static boolean isValid(Map<String, String> map) {
		
		boolean valid = false;
		if (map != null && !map.isEmpty()) {
			
			String value = map.get(KEY_VALID);
			// Any value other than null, "" or "0" counts as valid; saveLogin writes "1".
			valid = ((value != null) && !value.isEmpty() && value.compareTo("0") != 0);
			
		}
		
		return valid;
	}
	
	/**
	 * Only the valid flag is cleared; the stored platform, uid, name, head and bind stay in place.
	 */
	public static void logout(Context context) {
		
		invalidate(context, null);
		
	}
	
	public static void invalidate(Context context, String bind) {
		
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(KEY_VALID, "0");
		// bind is replaced only when a non-empty value is given; otherwise the stored bind stays
		// as it was.
		if (bind != null && !bind.isEmpty()) {
			
			editor.putString(KEY_BIND, bind);
			
		}
		
		editor.commit();
		
	}
}
