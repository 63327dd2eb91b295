/*
 * Keeps a process-wide ordered list of open activities behind a lazily created singleton, with
 * every list access synchronized on that instance. Entries are appended once each, so the last
 * entry is the most recently added one, and getCurrentActivity returns it. finishActivity takes an
 * activity out of the list before calling finish on it. The class-based variant collects matches
 * under the lock but finishes them after releasing it, so the finish calls never run while the
 * list is being iterated.
 */
package cn.qualelor.cartoon;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的界面栈: 界面在 onCreate 时加入、onDestroy 时移除; 可按实例或按类关闭界面。
 */
public class ActivityStack {

	private static ActivityStack instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// Null and duplicates are ignored, so adding an activity that is already listed does not
		// move it to the top.
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void push(Activity activity) {
		addActivity(activity);
	}

	/** 只移出栈, 不关闭 */
	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	public void pop(Activity activity) {
		remove(activity);
	}

	/** 移出栈并关闭 */
	public void removeActivity(Activity activity) {
		finishActivity(activity);
	}

	public void removeActivity(Class<?> cls) {
		finishActivity(cls);
	}

	public void finishActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		remove(activity);
		// Skipping activities that are already finishing avoids calling finish a second time.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** 关闭该类的所有界面 */
	public void finishActivity(Class<?> cls) {
		List<Activity> found = new ArrayList<Activity>();
		synchronized (this) {
			for (Activity a : activities) {
				// Uses exact class equality, so subclasses of cls are not finished.
				if (a.getClass().equals(cls)) {
					found.add(a);
				}
			}
		}
		for (Activity a : found) {
			finishActivity(a);
		}
	}

	public synchronized Activity getCurrentActivity() {
		// Returns null when the list is empty, not an exception.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	public synchronized int getActivityCount() {
		return activities.size();
	}

	public int size() {
		return getActivityCount();
	}
}
