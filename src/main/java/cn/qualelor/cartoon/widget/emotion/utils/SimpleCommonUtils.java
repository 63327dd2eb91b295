/*
 * Turns "[name]" face codes in text into image spans drawn by GifDrawalbe, each a square about 1.3
 * times the text size. Every public filter method funnels into addFaces, either on a new builder
 * made from a string or on a builder the caller passes in. initEmoticonsEditText attaches a
 * watcher so that codes typed into a field gain images after each edit. getCommonAdapter builds a
 * picker listing small faces and then stickers, each group sorted by code, and reports a tapped
 * item together with its type to the listener.
 */
package cn.qualelor.cartoon.widget.emotion.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.qualelor.cartoon.common.FaceNameResolver;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.emotion.data.EmojiBean;
import cn.qualelor.cartoon.widget.emotion.data.EmoticonEntity;
import cn.qualelor.cartoon.widget.emotion.listener.EmoticonClickListener;
import cn.qualelor.cartoon.widget.giftext.GifDrawalbe;

/**
 * 表情显示: 把文字里的 "[名称]" 表情代码换成表情图。
 */
public class SimpleCommonUtils {

	/**
	 * One bracket, one or more characters that are not brackets, then a closing bracket: "[a[b]"
	 * yields only "[b]", and "[]" never matches.
	 */
	private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** 在 text 的表情代码处放上表情图, 图高与文字相当 */
	private static void addFaces(Context context, Spannable text, float textSize) {
		Matcher m = FACE.matcher(text);
		// Used for both width and height, so 20px text gives a 26x26 image bound.
		int size = (int) (textSize * 1.3f);
		while (m.find()) {
			String code = m.group();
			// Codes that resolve to an empty name stay as text. Ranges that already carry an
			// ImageSpan are skipped because the watcher rescans the whole text after every edit,
			// and without this check faces would collect stacked spans.
			if (FaceNameResolver.getFaceName(code).length() == 0
					|| text.getSpans(m.start(), m.end(), ImageSpan.class).length > 0) {
				continue;
			}
			Drawable d = new GifDrawalbe(context, code);
			// GifDrawalbe reports width 0 when its gif could not be decoded, so such a code stays
			// as plain text.
			if (d.getIntrinsicWidth() <= 0) {
				continue;
			}
			d.setBounds(0, 0, size, size);
			// The exclusive flags keep characters typed at either edge of the code out of the
			// image span.
			text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/** 输入框里输入的表情代码也显示成表情图 */
	public static void initEmoticonsEditText(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Scans the whole Editable each time and relies on the ImageSpan check in addFaces
				// to leave faces that already have images alone.
				addFaces(editText.getContext(), s, editText.getTextSize());
			}
		});
	}

	public static void spannableEmoticonFilter(TextView view, String content) {
		// A null content is shown as empty text.
		SpannableStringBuilder sb = new SpannableStringBuilder(content == null ? "" : content);
		addFaces(view.getContext(), sb, view.getTextSize());
		view.setText(sb);
	}

	public static void spannableEmoticonTextFilter(TextView view, String content) {
		// Behaves the same as spannableEmoticonFilter(view, content).
		spannableEmoticonFilter(view, content);
	}

	/** sb 为已带样式的 content */
	public static void spannableEmoticonFilter(TextView view, SpannableStringBuilder sb, String content) {
		addFaces(view.getContext(), sb, view.getTextSize());
		view.setText(sb);
	}

	/**
	 * The view only supplies the text size, images are built with the given context, and the same
	 * builder passed in is returned.
	 */
	public static SpannableStringBuilder spannableReplyEmoticonFilter(TextView view, Context context,
			SpannableStringBuilder sb, String content) {
		addFaces(context, sb, view.getTextSize());
		return sb;
	}

	/** 表情面板: 先小表情(EmojiBean)后大表情(EmoticonEntity, LockType.EMOTICON_TYPE), 点一个交给 listener */
	public static ListAdapter getCommonAdapter(final Context context, final EmoticonClickListener listener) {
		// Sorting makes positions stable across getCount, getItem and getView. Positions below
		// faces.size() are faces and the rest are stickers: with 30 faces and 10 stickers,
		// position 32 is sticker 2.
		final List<String> faces = new ArrayList<String>(FaceNameResolver.FACE_NAMES.keySet());
		Collections.sort(faces);
		final List<String> stickers = new ArrayList<String>(FaceNameResolver.STICKER_NAMES.keySet());
		Collections.sort(stickers);
		return new BaseAdapter() {
			@Override
			public int getCount() {
				return faces.size() + stickers.size();
			}

			@Override
			public Object getItem(int position) {
				// Builds a new wrapper object on every call.
				return position < faces.size() ? new EmojiBean(faces.get(position))
						: new EmoticonEntity(stickers.get(position - faces.size()));
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A fresh TextView is built for every row, and convertView is not reused.
				TextView item = new TextView(context);
				// 8dp converted to pixels; on a density of 2 this gives 16px.
				int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
				item.setPadding(pad, pad, pad, pad);
				item.setGravity(Gravity.CENTER);
				item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// The cell shows its own code run through the filter, so it appears as the image
				// when the gif loads and as bracket text otherwise.
				spannableEmoticonFilter(item, position < faces.size() ? faces.get(position)
						: stickers.get(position - faces.size()));
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// Small faces report type 0 and stickers report
							// LockType.EMOTICON_TYPE.
							listener.onEmoticonClick(getItem(position),
									position < faces.size() ? 0 : LockType.EMOTICON_TYPE);
						}
					}
				});
				return item;
			}
		};
	}
}
