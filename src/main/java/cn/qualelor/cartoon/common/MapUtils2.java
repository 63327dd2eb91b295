/*
 * Copies a parameter map into a TreeMap so that iteration follows the parameter names in ascending
 * order.
 */
package cn.qualelor.cartoon.common;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class MapUtils2 {
	//根据参数名升序
	public static Map<String, Object> sortedCopy(Map<String, Object> source) {

		if(source != null && !source.isEmpty()){
			// Keys are ordered by String.compareTo, that is by UTF-16 code unit, so "b", "A", "a"
			// come out as "A", "a", "b"; a null or empty source gives null, not an empty map.
			TreeMap<String, Object> copy = new TreeMap<String, Object>(new StringKeyComparator());
			copy.putAll(source); return copy;
		}else{
			return null;
		}

	} 
	


	static class StringKeyComparator implements Comparator<Object> {
		@Override public int compare(Object obj1, Object obj2) {
			return compareKeys((String)obj1,(String)obj2);

		}

		public int compareKeys(String lhs, String rhs) {
			return lhs.compareTo(rhs);

		}
	}
}
