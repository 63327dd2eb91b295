/*
 * A text field into which a face code is inserted as plain text at the cursor, replacing any
 * selected text.
 */
package cn.qualelor.cartoon.widget.emotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可插入表情代码的输入框(表情以 "[名称]" 文本形式输入)。
 */
public class EmoticonsEditText extends EditText {

	public EmoticonsEditText(Context context) {
		super(context);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 在光标处插入表情代码 */
	public void insertFace(String code) {
		// A missing selection reads as negative and is clamped to 0; min and max also handle a
		// selection made backwards.
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		getText().replace(Math.min(start, end), Math.max(start, end), code);
	}
}
