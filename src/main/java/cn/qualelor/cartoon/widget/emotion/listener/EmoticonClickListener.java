package cn.qualelor.cartoon.widget.emotion.listener;

/**
 * 表情面板的点击: o 为 EmojiBean 或 EmoticonEntity, actionType 为 LockType.EMOTICON_TYPE 时是大表情。
 */
public interface EmoticonClickListener {
	void onEmoticonClick(Object o, int actionType);
}
