/*
 * Styles one piece of text with spans over a single shared range and appends it to a TextView.
 * setText must come first: it creates the SpannableString and sets the range end to the text
 * length, and every add method applies its span to the current start..end range, so shiftStart has
 * to be called before the spans it should affect. apply appends rather than replaces and turns on
 * link movement so URL spans respond to taps.
 */
package cn.qualelor.cartoon.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class SpanTextBuilder {

	protected TextView textView;
	protected SpannableString text;
	/**
	 * Start defaults to 0 and is not reset by setText, so shifts accumulate.
	 */
	protected int start;
	protected int end;

	public SpanTextBuilder(TextView textView) {
		super();
		this.textView = textView;
	}

	public SpannableString getText() {
		return text;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void apply(){
		// 点击链接时不显示高亮背景
		textView.setHighlightColor(Color.TRANSPARENT); 
		textView.append(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

	}
	
	/**
	 * Moves only the start; for "Hello", shiftStart(2) then addUnderline underlines "llo", indices
	 * 2 to 5.
	 */
	public SpanTextBuilder shiftStart(int offset){
		this.start += offset;
		return this;
	}
	
	public SpanTextBuilder addUrlSpan(String url){
		addSpan(new URLSpan(url));
		return this;
	}
	
	public SpanTextBuilder setText(String text) {
		this.text = new SpannableString(text);
		this.end = text.length();
		
		return this;
	}
	
	public SpanTextBuilder addBackgroundColor(int color){
		addSpan(new BackgroundColorSpan(color));
		return this;
	}
	
	public SpanTextBuilder addForegroundColor(int color){
		addSpan(new ForegroundColorSpan(color));
		return this;
	}
	
	public SpanTextBuilder addAbsoluteSize(int pixelSize){
        addSpan(new AbsoluteSizeSpan(pixelSize));
		return this;
	}

	public SpanTextBuilder addStrikethrough(){
        addSpan(new StrikethroughSpan());
		return this;
	}
	
	public SpanTextBuilder addUnderline(){
        addSpan(new UnderlineSpan());
		return this;
	}
	
	public SpanTextBuilder addImage(Drawable drawable){
		// An ImageSpan needs bounds on its drawable to be drawn, so the intrinsic size is used;
		// the image is drawn in place of the characters in the range.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		addSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE));
		
		return this;
	}
	
	protected void setSpan(Object what, int start, int end, int flags){
        text.setSpan(what, start, end, flags);
	}
	
	protected void addSpan(Object what){
        // Exclusive on both ends: text later inserted at either edge of the range is not covered
        // by the span.
        setSpan(what, this.start, this.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}	

}
