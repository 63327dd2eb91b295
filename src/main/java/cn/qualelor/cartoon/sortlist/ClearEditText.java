/*
 * A plain EditText used as the sort list's filter box; only the XML inflation constructor exists.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 排序列表的过滤输入框
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
