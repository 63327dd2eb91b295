/*
 * A face button bar above a FuncLayout that holds a four-column emoticon grid, for use beside a
 * separate ScrollEditText. The button hides the bound editor's keyboard and toggles the grid, and
 * bindToEditText makes touches on that editor hide the panel. onFuncChange is not called here;
 * callers pass in the panel state to swap the button icon.
 */
package cn.qualelor.cartoon.widget.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.emotion.view.FuncLayout;
import cn.qualelor.cartoon.widget.emotion.view.ScrollEditText;

/**
 * 发帖页底部的表情栏: 表情按钮和表情面板, 表情插入绑定的输入框。
 */
public class PublishEmotionKeyBoard extends LinearLayout {

	private final FuncLayout funcLayout;
	private final GridView emoticonGrid;
	private final ImageView faceButton;
	/**
	 * Null until bindToEditText runs; until then the face button toggles the panel without hiding
	 * any keyboard.
	 */
	private ScrollEditText editText;

	public PublishEmotionKeyBoard(Context context) {
		this(context, null);
	}

	public PublishEmotionKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(pad, pad, pad, pad);
		bar.setBackgroundColor(0xFFF7F7F7);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		faceButton = new ImageView(context);
		faceButton.setId(R.id.btn_face);
		faceButton.setImageResource(R.drawable.icon_all_face);
		// Four times the 8 dp padding on each side, e.g. 48 px at density 1.5.
		bar.addView(faceButton, new LayoutParams(4 * pad, 4 * pad));

		funcLayout = new FuncLayout(context);
		addView(funcLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		emoticonGrid = new GridView(context);
		emoticonGrid.setNumColumns(4);
		funcLayout.addFunc(emoticonGrid);

		faceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editText != null) {
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				}
				funcLayout.toggle(emoticonGrid);
			}
		});
	}

	/** 点输入框时收起表情面板 */
	public void bindToEditText(ScrollEditText editText) {
		this.editText = editText;
		// Replaces any touch listener already on the editor; returning false keeps its normal
		// touch handling.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				funcLayout.hide();
				return false;
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		emoticonGrid.setAdapter(adapter);
	}

	public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener l) {
		funcLayout.addOnFuncKeyBoardListener(l);
	}

	/** 面板弹出时表情按钮为选中状态 */
	public void onFuncChange(boolean pop) {
		faceButton.setImageResource(pop ? R.drawable.icon_face_xuanzhong : R.drawable.icon_all_face);
	}
}
