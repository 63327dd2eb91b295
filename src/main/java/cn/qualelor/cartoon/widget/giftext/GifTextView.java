/*
 * A TextView that shows text with "[name]" codes replaced by animated face images, and can tint
 * one or two character ranges. Each insertGif variant goes through build, which first detaches the
 * gifs of the previous text, then spans each resolvable code with a gif taken from the
 * application's cache or newly made, and sets this view as that gif's callback. invalidateDrawable
 * redraws the view when one of its own gifs asks, which keeps the animations running; destroy
 * detaches them so they stop asking.
 */
package cn.qualelor.cartoon.widget.giftext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.common.FaceNameResolver;

/**
 * 显示带表情的文字: 文中的 "[名称]" 表情代码换成会动的表情图, 可给一段或两段文字上色。
 */
public class GifTextView extends TextView {

	private static final Pattern FACE = Pattern.compile("\\[[^\\[\\]]+\\]");
	/**
	 * The drawables whose callback is this view; cleared by destroy at the start of every build.
	 */
	private final List<Drawable> gifs = new ArrayList<Drawable>();

	public GifTextView(Context context) {
		super(context);
	}

	public GifTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private SpannableStringBuilder build(String text) {
		// Detaches the gifs of the previous text first so they stop redrawing this view.
		destroy();
		SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
		Matcher m = FACE.matcher(sb);
		int size = (int) (getTextSize() * 1.3f);
		while (m.find()) {
			String code = m.group();
			// No existing-span check is needed here, because build always starts from a plain
			// string.
			if (FaceNameResolver.getFaceName(code).length() == 0) {
				continue;
			}
			Drawable d = gifFor(code);
			if (d.getIntrinsicWidth() <= 0) {
				continue;
			}
			// A cached drawable is one shared object, so its bounds and callback are whatever the
			// view that built last has set.
			d.setBounds(0, 0, size, size);
			d.setCallback(this);
			gifs.add(d);
			sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	private Drawable gifFor(String code) {
		Context app = getContext().getApplicationContext();
		if (app instanceof AppContext) {
			Hashtable<String, GifDrawalbe> cache = ((AppContext) app).getGifCache();
			// Falls back to a new GifDrawalbe when the application is not AppContext, the cache is
			// null, or the code is not in it; the new drawable is not added to the cache.
			if (cache != null && cache.get(code) != null) {
				return cache.get(code);
			}
		}
		return new GifDrawalbe(getContext(), code);
	}

	private void color(SpannableStringBuilder sb, int color, int start, int end) {
		// Clamps the range to the text: start -3 and end 100 on 10 characters colours [0, 10).
		// Empty or reversed ranges are skipped. Offsets count code characters too, since image
		// spans keep the underlying text.
		start = Math.max(0, start);
		end = Math.min(sb.length(), end);
		if (start < end) {
			sb.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void insertGif(String text) {
		setText(build(text));
	}

	public void setGifText(String text) {
		insertGif(text);
	}

	/** 文字中 [start, end) 一段上色 */
	public void insertGif(String text, int color, int start, int end) {
		SpannableStringBuilder sb = build(text);
		color(sb, color, start, end);
		setText(sb);
	}

	/** 两段上色 */
	public void insertGif(String text, int color, int start1, int end1, int start2, int end2) {
		SpannableStringBuilder sb = build(text);
		color(sb, color, start1, end1);
		color(sb, color, start2, end2);
		setText(sb);
	}

	/** "名字: 内容", 名字用主题色 */
	public void insertGif(String name, String content) {
		// Uses a full-width colon, which is part of the prefix and so is coloured too. A null name
		// gives no prefix, so nothing is coloured.
		String prefix = name == null ? "" : name + "：";
		SpannableStringBuilder sb = build(prefix + (content == null ? "" : content));
		// An opaque ARGB colour covering the name and its colon.
		color(sb, 0xFF53C6FC, 0, prefix.length());
		setText(sb);
	}

	/** 记下所在的列表位置与文字类别(0 转发内容, 1 评论内容) */
	public void setItem(int position, int type) {
		// Readers get the pair back as an int array through getTag.
		setTag(new int[] {position, type});
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Redraws the whole view for its own gifs; any other drawable goes to the usual handling.
		if (gifs.contains(who)) {
			invalidate();
		} else {
			super.invalidateDrawable(who);
		}
	}

	/** 停止表情动画并释放 */
	public void destroy() {
		for (Drawable d : gifs) {
			d.setCallback(null);
		}
		gifs.clear();
	}
}
