/*
 * Wraps EventTracker for one Context: every public method ends in event, which calls
 * EventTracker.trackEvent with a name, an id and an optional map. The methods taking a name and an
 * id send no extra parameters. The no-argument ones send a fixed home or recommend label with id
 * 0. The position methods go through click, which adds position and, when given, item_id. Fixed
 * labels use '->' between levels, e.g. 推荐->高分神作->更多.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;

import java.util.HashMap;

/**
 * 界面内的点击统计: 每个事件经 EventTracker 交给友盟统计。
 */
public class EventTracker2 {

	/**
	 * Kept for the life of this tracker and passed to every event.
	 */
	private final Context context;

	public EventTracker2(Context context) {
		this.context = context;
	}

	/**
	 * A null map is fine here because EventTracker replaces it with a new map before adding
	 * event_id.
	 */
	private void event(String name, int id, HashMap<String, String> map) {
		EventTracker.trackEvent(context, name, id, map);
	}

	/**
	 * Click events always use id 0; with position 2 and itemId 15, the map is position=2 and
	 * item_id=15, and event_id=0 is added downstream.
	 */
	private void click(String name, int position, Object itemId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("position", String.valueOf(position));
		// A null item id leaves item_id out rather than sending the text null.
		if (itemId != null) {
			map.put("item_id", String.valueOf(itemId));
		}
		event(name, 0, map);
	}

	/**
	 * This and the following name-and-id methods up to trackAction behave identically; they differ
	 * only in name.
	 */
	public void trackEvent(String name, int id) {
		event(name, id, null);
	}

	public void onEvent(String name, int id) {
		event(name, id, null);
	}

	public void recordEvent(String name, int id) {
		event(name, id, null);
	}

	public void record(String name, int id) {
		event(name, id, null);
	}

	public void trackClickEvent(String name, int id) {
		event(name, id, null);
	}

	public void trackClick(String name, int id) {
		event(name, id, null);
	}

	public void logEvent(String name, int id) {
		event(name, id, null);
	}

	public void recordMineEvent(String name, int id) {
		event(name, id, null);
	}

	public void logClickEvent(String name, int id) {
		event(name, id, null);
	}

	public void recordSettingEvent(String name, int id) {
		event(name, id, null);
	}

	public void sendMessage(String name, int id) {
		event(name, id, null);
	}

	public void track(String name, int id) {
		event(name, id, null);
	}

	public void trackPageClick(String name, int id) {
		event(name, id, null);
	}

	public void trackSettingEvent(String name, int id) {
		event(name, id, null);
	}

	public void onAdEvent(String name, int id) {
		event(name, id, null);
	}

	public void recordHistoryEvent(String name, int id) {
		event(name, id, null);
	}

	public void recordInviteEvent(String name, int id) {
		event(name, id, null);
	}

	public void trackAction(String name, int id) {
		event(name, id, null);
	}

	/**
	 * From here to recordYqjbTagged, each method sends one fixed label with id 0 and no
	 * parameters.
	 */
	public void onRecommendClick() {
		event("首页->推荐", 0, null);
	}

	public void onUpdateTagClick() {
		event("首页->更新标签", 0, null);
	}

	public void onBatchClick() {
		event("首页->换一批", 0, null);
	}

	public void onBurningMore() {
		event("首页->燃爆更多", 0, null);
	}

	public void onClassifyClick() {
		event("首页->分类", 0, null);
	}

	public void onFetterMore() {
		event("首页->羁绊更多", 0, null);
	}

	public void onFetterTopClick() {
		event("首页->羁绊置顶", 0, null);
	}

	public void onHighScoreMore() {
		event("首页->高分更多", 0, null);
	}

	public void onJustUpdateMore() {
		event("首页->刚刚更新更多", 0, null);
	}

	public void onNewWorksMore() {
		event("首页->新作更多", 0, null);
	}

	public void onOverseasMore() {
		event("首页->海外更多", 0, null);
	}

	public void onRankingClick() {
		event("首页->排行", 0, null);
	}

	public void onSearchClick() {
		event("首页->搜索", 0, null);
	}

	public void onSwitchBoy() {
		event("首页->切换男生", 0, null);
	}

	public void onSwitchGirl() {
		event("首页->切换女生", 0, null);
	}

	public void recordGuessLikeClick() {
		event("推荐->猜你喜欢", 0, null);
	}

	public void recordCnalClick() {
		event("推荐->出国啦->更多", 0, null);
	}

	public void recordCnalTagged() {
		event("推荐->出国啦->标签", 0, null);
	}

	public void recordGfszClick() {
		event("推荐->高分神作->更多", 0, null);
	}

	public void recordGfszTagged() {
		event("推荐->高分神作->标签", 0, null);
	}

	public void recordGggxClick() {
		event("推荐->刚刚更新->更多", 0, null);
	}

	public void recordGggxTagged() {
		event("推荐->刚刚更新->标签", 0, null);
	}

	public void recordHwjxClick() {
		event("推荐->海外精选->更多", 0, null);
	}

	public void recordHwjxTagged() {
		event("推荐->海外精选->标签", 0, null);
	}

	public void recordXzzcClick() {
		event("推荐->新作专场->更多", 0, null);
	}

	public void recordXzzcTagged() {
		event("推荐->新作专场->标签", 0, null);
	}

	public void recordYqjbClick() {
		event("推荐->一起进步->更多", 0, null);
	}

	public void recordYqjbTagged() {
		event("推荐->一起进步->标签", 0, null);
	}

	/**
	 * These seven position-only methods pass a null item id, so item_id is never sent from them.
	 */
	public void onFetterItemClick(int position) {
		click("首页->羁绊", position, null);
	}

	public void recordCnalPosition(int position) {
		click("推荐->出国啦", position, null);
	}

	public void recordGfszPosition(int position) {
		click("推荐->高分神作", position, null);
	}

	public void recordGggxPosition(int position) {
		click("推荐->刚刚更新", position, null);
	}

	public void recordHwjxPosition(int position) {
		click("推荐->海外精选", position, null);
	}

	public void recordXzzcPosition(int position) {
		click("推荐->新作专场", position, null);
	}

	public void recordYqjbPosition(int position) {
		click("推荐->一起进步", position, null);
	}

	/**
	 * From here on, each click also passes the caller's item id, which is sent only when not null.
	 */
	public void trackAreaListClick(int position, Object itemId) {
		click("分类->地区", position, itemId);
	}

	public void trackFemaleListClick(int position, Object itemId) {
		click("排行->女生", position, itemId);
	}

	public void trackFinishedClick(int position, Object itemId) {
		click("排行->完结", position, itemId);
	}

	public void trackHighScoreFemaleClick(int position, Object itemId) {
		click("排行->高分女生", position, itemId);
	}

	public void trackHighScoreMaleClick(int position, Object itemId) {
		click("排行->高分男生", position, itemId);
	}

	public void trackHottestClick(int position, Object itemId) {
		click("排行->最热", position, itemId);
	}

	public void trackLabelListClick(int position, Object itemId) {
		click("分类->标签", position, itemId);
	}

	public void trackMaleListClick(int position, Object itemId) {
		click("排行->男生", position, itemId);
	}

	public void trackNewWorkClick(int position, Object itemId) {
		click("排行->新作", position, itemId);
	}

	public void trackNewestClick(int position, Object itemId) {
		click("排行->最新", position, itemId);
	}

	public void trackOtherListClick(int position, Object itemId) {
		click("分类->其他", position, itemId);
	}

	public void trackTypeListClick(int position, Object itemId) {
		click("分类->类型", position, itemId);
	}

	/**
	 * The label is built from the caller's text, so sex 女生 gives 排行->女生, the same label
	 * trackFemaleListClick sends.
	 */
	public void trackSexListClick(String sex, int position, Object itemId) {
		click("排行->" + sex, position, itemId);
	}

	/**
	 * Topic clicks use the prefix 专题 with the caller's text appended.
	 */
	public void trackTopicClick(String sex, int position, Object itemId) {
		click("专题->" + sex, position, itemId);
	}

	/**
	 * The tab number and label are joined into the name: tab 2 and label A give 排行->2->A, and a
	 * null label becomes the text null through string concatenation.
	 */
	public void recordRankClick(int tab, Object label, int position, Object itemId) {
		click("排行->" + tab + "->" + label, position, itemId);
	}

	/**
	 * Same shape under 推荐, e.g. tab 1 and label A give 推荐->1->A.
	 */
	public void recordRecommendClick(int tab, Object label, int position, Object itemId) {
		click("推荐->" + tab + "->" + label, position, itemId);
	}
}
