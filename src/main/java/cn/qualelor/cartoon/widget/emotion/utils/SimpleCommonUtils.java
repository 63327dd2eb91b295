package cn.qualelor.cartoon.widget.emotion.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.qualelor.cartoon.common.FaceNameResolver;
import cn.qualelor.cartoon.widget.giftext.GifDrawalbe;

/**
 * 表情显示: 把文字里的 "[名称]" 表情代码换成表情图。
 */
public class SimpleCommonUtils {

	private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** 在 text 的表情代码处放上表情图, 图高与文字相当 */
	private static void addFaces(Context context, Spannable text, float textSize) {
		Matcher m = FACE.matcher(text);
		int size = (int) (textSize * 1.3f);
		while (m.find()) {
			String code = m.group();
			if (FaceNameResolver.getFaceName(code).length() == 0
					|| text.getSpans(m.start(), m.end(), ImageSpan.class).length > 0) {
				continue;
			}
			Drawable d = new GifDrawalbe(context, code);
			if (d.getIntrinsicWidth() <= 0) {
				continue;
			}
			d.setBounds(0, 0, size, size);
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
				addFaces(editText.getContext(), s, editText.getTextSize());
			}
		});
	}

	public static void spannableEmoticonFilter(TextView view, String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content == null ? "" : content);
		addFaces(view.getContext(), sb, view.getTextSize());
		view.setText(sb);
	}

	public static void spannableEmoticonTextFilter(TextView view, String content) {
		spannableEmoticonFilter(view, content);
	}

	/** sb 为已带样式的 content */
	public static void spannableEmoticonFilter(TextView view, SpannableStringBuilder sb, String content) {
		addFaces(view.getContext(), sb, view.getTextSize());
		view.setText(sb);
	}

	public static SpannableStringBuilder spannableReplyEmoticonFilter(TextView view, Context context,
			SpannableStringBuilder sb, String content) {
		addFaces(context, sb, view.getTextSize());
		return sb;
	}
}
