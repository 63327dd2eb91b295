/*
 * One method whose value is an untyped Object, so receivers must cast it.
 */
package cn.qualelor.cartoon.listener;

/**
 * Fragment 通知宿主界面。
 */
public interface FragmentInteractionListener {
	void onFragmentInteraction(Object value);
}
