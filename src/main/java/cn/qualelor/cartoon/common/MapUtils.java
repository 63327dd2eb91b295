/*
 * Copies a string map into a TreeMap ordered by String.compareTo on its keys, so iteration follows
 * that order. Null or empty input returns null rather than an empty map.
 */
package cn.qualelor.cartoon.common;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class MapUtils {

    public MapUtils() {

    }

    public static Map<String,String> toSortedMap(Map<String,String> tosort) {
        Map<String,String> sorted = null;
        if (tosort == null || tosort.isEmpty()){
            return sorted;
        }
        sorted = new TreeMap<String,String>(new StringKeyComparator());
        sorted.putAll(tosort);
        return sorted;
    }

    static class StringKeyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // Keys must be non-null Strings; a null key throws NullPointerException in compareTo.
            return compareStrings((String)o1,(String)o2);
        }

        public int compareStrings(String s1,String s2) {
            return s1.compareTo(s2);
        }
    }

}
