/*
 * Carries one sticker code, fixed at construction and read back through getContent.
 */
package cn.qualelor.cartoon.widget.emotion.data;

/**
 * 表情面板里的一个大表情(贴图), content 为插入文字的表情代码。
 */
public class EmoticonEntity {

	private final String content;

	public EmoticonEntity(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
