/*
 * Builds an InputFilter that drops characters outside the XML character ranges, which removes
 * emoji typed into an EditText because they arrive as surrogate pairs. The filter walks each
 * incoming char and asks isValidXmlChar, whose true result means drop. applyFilter installs the
 * filter on a field.
 */
package cn.qualelor.cartoon.common;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

public class XmlCharFilter {
	
	/**
	 * 设置不能输入emoji
	 * @param et
	 */
	public static void applyFilter(EditText et){
		InputFilter filter = createFilter();
		// setFilters replaces the whole filter array, so any filter set earlier, such as a length
		// limit, is removed.
		et.setFilters(new InputFilter[]{filter});
	}
	public static InputFilter createFilter(){
		InputFilter filter =  new InputFilter(){

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				StringBuffer buffer = new StringBuffer();
				for (int i = start; i < end; i++){
					char codePoint = source.charAt(i);
					if (!isValidXmlChar(codePoint)){
						buffer.append(codePoint);
					}
					else{
						// A dropped char also skips the one after it: for the emoji U+1F600 the
						// high surrogate 0xD83D (55357) lies between 55295 and 57344, so it and
						// its low surrogate are both removed, while 'A' (65) is kept.
						i++;
					}
				}
				// Spans are copied only when nothing was removed, so positions still line up with
				// source; otherwise plain text is returned and styling on the input is lost.
				if (source instanceof Spanned && buffer.length() == end - start){
					SpannableString sp = new SpannableString(buffer);
					TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
					return sp;
				}
				else{
					return buffer;
				}
			}
		};
		return filter;
	}
	// 返回true表示该字符不在XML允许的字符范围内，需要过滤
	public static boolean isValidXmlChar(char codePoint){
		if(codePoint==0){
			return false;
		}else if(codePoint==9){
			return false;
		}else if(codePoint==10){
			return false;
		}else if(codePoint==13){
			return false;
		}else if(codePoint>=32&&codePoint<=55295){
			return false;
		}else if(codePoint>=57344&&codePoint<=65533){
			return false;
		}else if(codePoint>=65536&&codePoint<=1114111){
			return false;
		}
		return true;
	}
}
