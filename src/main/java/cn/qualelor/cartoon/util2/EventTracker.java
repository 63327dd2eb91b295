/*
 * Sends events to MobclickAgent with a parameter map that always carries event_id; for pv/uv pairs
 * it sends the same map under two event names. Every public method reaches one of three trackEvent
 * forms, and the rest are aliases. The position form adds a position entry and then goes through
 * the pv/uv form, which adds event_id.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件统计: 事件交给友盟统计, 参数里带上事件编号(以及位置)。
 * pv/uv 两个事件名各记一次。
 */
public class EventTracker {

	private static Map<String, String> params(Map<String, String> map, int eventId) {
		// Copies the caller's map so it is never changed here, and a null map becomes an empty
		// one; an existing event_id entry is overwritten.
		Map<String, String> m = map == null ? new HashMap<String, String>() : new HashMap<String, String>(map);
		m.put("event_id", String.valueOf(eventId));
		return m;
	}

	/** 单个事件 */
	public static void trackEvent(Context context, String event, int eventId, Map<String, String> map) {
		// Single-event path: the map goes out under one event name.
		MobclickAgent.onEvent(context, event, params(map, eventId));
	}

	public static void track(Context context, String event, int eventId, Map<String, String> map) {
		trackEvent(context, event, eventId, map);
	}

	public static void onEvent(Context context, String event, int eventId, Map<String, String> map) {
		trackEvent(context, event, eventId, map);
	}

	public static void logEvent(Context context, String event, int eventId, Map<String, String> map) {
		trackEvent(context, event, eventId, map);
	}

	/** pv 与 uv 两个事件 */
	public static void trackEvent(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		// The map is built once and sent with both event names, so pv and uv carry identical
		// parameters.
		Map<String, String> m = params(map, eventId);
		MobclickAgent.onEvent(context, pvEvent, m);
		MobclickAgent.onEvent(context, uvEvent, m);
	}

	public static void track(Context context, Map<String, String> map, String pvEvent, String uvEvent, int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void onEvent(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void trackClick(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void trackPvUv(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void report(Context context, Map<String, String> map, String pvEvent, String uvEvent, int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void reportEvent(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	public static void trackPair(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId) {
		trackEvent(context, map, pvEvent, uvEvent, eventId);
	}

	/** 带列表位置的 pv/uv 事件 */
	public static void trackEvent(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId, int position) {
		// Copied again so that adding position leaves the caller's map alone; with eventId 7 and
		// position 3, the sent map holds position=3 and event_id=7 plus the caller's entries.
		Map<String, String> m = map == null ? new HashMap<String, String>() : new HashMap<String, String>(map);
		m.put("position", String.valueOf(position));
		trackEvent(context, m, pvEvent, uvEvent, eventId);
	}

	public static void trackEventPair(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId, int position) {
		trackEvent(context, map, pvEvent, uvEvent, eventId, position);
	}

	public static void onEvent(Context context, Map<String, String> map, String pvEvent, String uvEvent,
			int eventId, int position) {
		trackEvent(context, map, pvEvent, uvEvent, eventId, position);
	}
}
