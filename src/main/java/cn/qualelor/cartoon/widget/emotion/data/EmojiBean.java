/*
 * Carries one small-face code in a public field, nothing more.
 */
package cn.qualelor.cartoon.widget.emotion.data;

/**
 * 表情面板里的一个小表情, emojiString 为插入文字的表情代码。
 */
public class EmojiBean {

	public String emojiString;

	public EmojiBean(String emojiString) {
		this.emojiString = emojiString;
	}
}
