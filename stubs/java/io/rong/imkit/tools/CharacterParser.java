// Stand-in for RongCloud IMKit's CharacterParser (io.rong.imkit.tools), an IM UI library that no
// registry serves: turns Chinese text into its pinyin (lower case, no tone marks, no spaces), so
// lists can be sorted and searched by pinyin. Other characters pass through unchanged.
package io.rong.imkit.tools;

import android.icu.text.Transliterator;

public class CharacterParser {

	private static CharacterParser instance;

	private final Transliterator toPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	public String getSelling(String chs) {
		if (chs == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				sb.append(toPinyin.transliterate(String.valueOf(c)).trim());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
