/*
 * Holds one entry of a sorted list: its name, its sortLetters, and a string map of extra fields.
 * toString returns the name, so anything that renders the object by toString shows the name.
 */
package cn.qualelor.cartoon.sortlist;

import java.util.HashMap;
import java.util.Map;

/**
 * 排序列表里的一项: 显示的名字, 首字母, 以及附加的字段(如国家的区号)
 */
public class SortModel {
	private String name;
	String sortLetters;
	private final Map<String, String> extras = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public String getExtra(String key) {
		return extras.get(key);
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
