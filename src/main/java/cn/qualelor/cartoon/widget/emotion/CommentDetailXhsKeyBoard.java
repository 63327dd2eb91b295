/*
 * Builds a comment bar in code: a row with an emoticon edit text, a face button and a send text,
 * and below it a FuncLayout holding a four-column emoticon grid. The face button hides the soft
 * keyboard and toggles the grid, and touching the edit text hides the panel, so the keyboard and
 * the panel take turns. bar and funcLayout are protected so subclasses can add their own buttons
 * and panels.
 */
package cn.qualelor.cartoon.widget.emotion;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;
import cn.qualelor.cartoon.widget.emotion.view.FuncLayout;

/**
 * 评论输入栏: 输入框、表情按钮、发送按钮, 下方为表情面板。
 */
public class CommentDetailXhsKeyBoard extends LinearLayout {

	/**
	 * Children are the edit text, the face button and the send text, in that order;
	 * XhsEmotionsKeyBoard relies on the send text being last.
	 */
	protected final LinearLayout bar;
	protected final FuncLayout funcLayout;
	private final EmoticonsEditText etChat;
	private final TextView sendView;
	private final GridView emoticonGrid;

	public CommentDetailXhsKeyBoard(Context context) {
		this(context, null);
	}

	public CommentDetailXhsKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFF7F7F7);
		int pad = dp(8);
		bar = new LinearLayout(context);
		bar.setOrientation(HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(pad, pad, pad, pad);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		etChat = new EmoticonsEditText(context);
		etChat.setId(R.id.et_chat);
		etChat.setHint(R.string.editor_text_input_hint);
		etChat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Grows up to four lines before it scrolls.
		etChat.setMaxLines(4);
		// Width 0 with weight 1 lets the input take all the space the buttons leave.
		bar.addView(etChat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		final ImageView faceButton = new ImageView(context);
		faceButton.setId(R.id.btn_face);
		faceButton.setImageResource(R.drawable.icon_all_face);
		faceButton.setPadding(pad, 0, pad, 0);
		bar.addView(faceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)));

		sendView = new TextView(context);
		sendView.setId(R.id.tv_send_comment);
		sendView.setText(R.string.comment_send);
		sendView.setTextColor(0xFF333333);
		sendView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		sendView.setPadding(pad, 0, 0, 0);
		bar.addView(sendView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		funcLayout = new FuncLayout(context);
		addView(funcLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		emoticonGrid = new GridView(context);
		emoticonGrid.setNumColumns(4);
		funcLayout.addFunc(emoticonGrid);

		faceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first, then the grid panel is shown or hidden.
				hideSoftInput();
				funcLayout.toggle(emoticonGrid);
			}
		});
		etChat.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				funcLayout.hide();
				// Returns false so the edit text still handles the touch and can take focus and
				// show the keyboard.
				return false;
			}
		});
	}

	public EmoticonsEditText getEtChat() {
		return etChat;
	}

	public TextView getSendView() {
		return sendView;
	}

	/** 表情面板的内容, 见 SimpleCommonUtils.getCommonAdapter */
	public void setAdapter(ListAdapter adapter) {
		emoticonGrid.setAdapter(adapter);
	}

	public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener l) {
		funcLayout.addOnFuncKeyBoardListener(l);
	}

	/** 收起面板和软键盘 */
	public void reset() {
		hideSoftInput();
		funcLayout.hide();
	}

	protected void hideSoftInput() {
		// If the system service is null, hiding is skipped, but focus is still cleared.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(etChat.getWindowToken(), 0);
		}
		etChat.clearFocus();
	}

	protected int dp(int value) {
		// Truncates the result, so 8 dp at density 1.5 gives 12 px and 3 dp gives 4 px.
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
