/*
 * Shows string tags as TagView children of a FlowLayout and rebuilds every child from the tags
 * list on each change. Until getInputTag first runs, the tags are read-only and clicks go to
 * OnTagClickListener. After that, an editable input tag sits last: a click deletes a tag, the
 * editor action appends the trimmed input, and delete on an empty input removes the last tag.
 * Appends and deletes report a fresh copy of the list to OnTagChangeListener.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签组: 流式排列的标签, 可点击; 编辑模式下末尾有一个输入标签, 回车追加, 输入为空时退格删除最后一个。
 */
public class TagGroup extends FlowLayout {

	public interface OnTagClickListener {
		void onTagClick(String tag, int position);
	}

	public interface OnTagChangeListener {
		void onAppend(TagGroup tagGroup, String tag, List<String> tags);

		void onDelete(TagGroup tagGroup, String tag, List<String> tags);

		void onInput(CharSequence input);
	}

	/** 一个标签; 输入标签可编辑 */
	public class TagView extends EditText {
		TagView(Context context, String text, boolean input) {
			super(context);
			setSingleLine(true);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, tagTextSize);
			setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(tagTextSize);
			bg.setStroke(1, input ? 0xFFAAAAAA : 0xFFFF7A8C);
			setBackground(bg);
			setText(text);
			if (!input) {
				setFocusable(false);
				setCursorVisible(false);
				setLongClickable(false);
			} else {
				setHint("添加标签");
				setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}
	}

	private final int tagTextSize;
	private final int horizontalPadding;
	private final int verticalPadding;
	/**
	 * Holds the tag order; the views are always rebuilt from this list.
	 */
	private final List<String> tags = new ArrayList<String>();
	/**
	 * Null means view-only mode; nothing here sets it back to null, so edit mode is never left.
	 */
	private TagView inputTag;
	private OnTagClickListener tagClickListener;
	private OnTagChangeListener tagChangeListener;

	public TagGroup(Context context) {
		this(context, null);
	}

	public TagGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		tagTextSize = (int) (13 * density);
		horizontalPadding = (int) (12 * density);
		verticalPadding = (int) (3 * density);
	}

	public int getTagTextSize() {
		return tagTextSize;
	}

	public int getHorizontalPadding() {
		return horizontalPadding;
	}

	public int getHorizontalSpacing() {
		return spacing;
	}

	public void setOnTagClickListener(OnTagClickListener l) {
		tagClickListener = l;
	}

	public void setOnTagChangeListener(OnTagChangeListener l) {
		tagChangeListener = l;
		// Registering a change listener also enters edit mode, because it creates the input tag.
		getInputTag();
	}

	public void setTags(List<String> list) {
		// The contents are copied, so later edits to the caller's list are not seen; null clears
		// all tags.
		tags.clear();
		if (list != null) {
			tags.addAll(list);
		}
		rebuild();
	}

	/** 当前标签; includeInput 为 true 时把输入中的文字也算上 */
	public List<String> getTagList(boolean includeInput) {
		List<String> out = new ArrayList<String>(tags);
		if (includeInput && inputTag != null) {
			String text = inputTag.getText().toString().trim();
			if (text.length() > 0) {
				out.add(text);
			}
		}
		return out;
	}

	/** 输入标签(第一次调用时进入编辑模式) */
	public TagView getInputTag() {
		if (inputTag == null) {
			inputTag = new TagView(getContext(), "", true);
			inputTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					appendInput();
					// Consumes any editor action, so the keyboard's action key always tries to
					// append.
					return true;
				}
			});
			inputTag.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
							&& inputTag.getText().length() == 0 && !tags.isEmpty()) {
						deleteTag(tags.size() - 1);
						return true;
					}
					return false;
				}
			});
			inputTag.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (tagChangeListener != null) {
						tagChangeListener.onInput(s);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			rebuild();
		}
		return inputTag;
	}

	public void setInputText(String text) {
		getInputTag().setText(text);
		inputTag.setSelection(inputTag.getText().length());
	}

	private void appendInput() {
		String text = inputTag.getText().toString().trim();
		// Whitespace-only input and duplicates are ignored and stay in the field; for example, " a
		// " when "a" already exists does nothing.
		if (text.length() == 0 || tags.contains(text)) {
			return;
		}
		tags.add(text);
		// Clearing the field also fires onInput with empty text.
		inputTag.setText("");
		rebuild();
		if (tagChangeListener != null) {
			tagChangeListener.onAppend(this, text, getTagList(false));
		}
	}

	private void deleteTag(int index) {
		String tag = tags.remove(index);
		rebuild();
		if (tagChangeListener != null) {
			tagChangeListener.onDelete(this, tag, getTagList(false));
		}
	}

	private void rebuild() {
		// Removes every child, including the input tag, then adds a new TagView per tag and the
		// same input tag last.
		removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			// Captured per view; because every change rebuilds the views, it matches the tag's
			// index in tags.
			final int position = i;
			final TagView tag = new TagView(getContext(), tags.get(i), false);
			tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In edit mode a click deletes the tag instead of reporting it.
					if (inputTag != null) {
						deleteTag(position);
					} else if (tagClickListener != null) {
						tagClickListener.onTagClick(tag.getText().toString(), position);
					}
				}
			});
			addView(tag);
		}
		if (inputTag != null) {
			addView(inputTag);
		}
	}
}
