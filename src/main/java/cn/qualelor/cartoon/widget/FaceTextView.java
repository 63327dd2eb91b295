/*
 * Shows text in which bracketed tokens such as [xx] are drawn as animated images loaded from app
 * assets. setText empties the displayed buffer, keeps the given text for getText, bumps a
 * generation counter and calls test, which appends the text in pieces. For each token whose name
 * resolves to a file name, the bracket text is appended at once, and a worker thread opens the
 * file from the "face/chongzi" or "face/chongniang" assets folder. The worker then posts the
 * stream, the start position and the generation to mHandler, which sets an AnimatedImageSpan over
 * that bracket text on the view's thread.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.qualelor.cartoon.common.FaceNameResolver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据TextView文本内容，自动替换表情
 */
public class FaceTextView extends TextView {

    /**
     * The non-greedy \S+? makes "[a][b]" give two matches instead of one, and a token may hold no
     * whitespace; "[]" never matches because at least one character is needed.
     */
    private static Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]"); // 匹配类似[xx]这样的表情
    /**
     * getText returns this field rather than the displayed buffer, so the raw bracket text is what
     * callers read back.
     */
    private CharSequence text; // 原本的text
    /**
     * Each worker captures this value when it starts, and the handler compares it with msg.arg2.
     */
    private int mGeneration; // incremented on every setText

	public FaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		setText(getText());
	}

    /**
     * Carries an opened asset stream and the matched bracket text from a worker thread to
     * mHandler; the length of temp sets how many characters the image span covers.
     */
    class PendingFace {
        private InputStream is;
        private String temp;
        
        public InputStream getIs() {
            return is;
        }

        public void setIs(InputStream is) {
            this.is = is;
        }

        public String getTemp() {
            return temp;
        }

        public void setTemp(String temp) {
            this.temp = temp;
        }
    }

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the view; the
	 * results posted from the worker threads are therefore handled on that thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Images requested for an earlier setText are not shown.
            if (msg.arg2 != mGeneration) return;
            // Cases 1 and 2 are handled the same way and differ only in which assets folder the
            // worker opened the stream from.
            switch (msg.what) {
            case 1:
                PendingFace pedding1 = (PendingFace)msg.obj;
                String temp1 = pedding1.getTemp();
                InputStream is1 = pedding1.getIs();
                SpannableStringBuilder builder1 = new SpannableStringBuilder(temp1);
                AnimatedGifDrawable drawable = new AnimatedGifDrawable(is1, new AnimatedGifDrawable.UpdateListener() {
                    @Override
                    public void update() {
                        // Called by the drawable when its frame changes; postInvalidate lets the
                        // view redraw without being on the UI thread.
                        postInvalidate();
                    }
                });
                AnimatedImageSpan span = new AnimatedImageSpan(drawable);
                WeakReference<AnimatedImageSpan> spanRef = new WeakReference<AnimatedImageSpan>(span);
                // The span covers the bracket text already shown at msg.arg1, so the animated
                // image is drawn in place of that text.
                getEditableText().setSpan(spanRef.get(), msg.arg1, msg.arg1 + temp1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Each loaded image is placed on its own match, so the text order is kept.
                break;
            case 2:
                PendingFace pedding2 = (PendingFace)msg.obj;
                String temp2 = pedding2.getTemp();
                InputStream is2 = pedding2.getIs();
                SpannableStringBuilder builder2 = new SpannableStringBuilder(temp2);
                AnimatedGifDrawable drawable2 = new AnimatedGifDrawable(is2, new AnimatedGifDrawable.UpdateListener() {
                    @Override
                    public void update() {
                        postInvalidate();
                    }
                });
                AnimatedImageSpan span2 = new AnimatedImageSpan(drawable2);
                WeakReference<AnimatedImageSpan> spanRef2 = new WeakReference<AnimatedImageSpan>(span2);
                getEditableText().setSpan(spanRef2.get(), msg.arg1, msg.arg1 + temp2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }
        }

    };
	
	public FaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setText(getText());
	}

	private Context mContext;

	public FaceTextView(Context context) {
		super(context);
		this.mContext = context;
		setText(getText());
	}

	@Override
	public CharSequence getText() {
		// Falls back to "" so the constructors' setText(getText()) call never passes null.
		return text == null ? "" : text;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Emptying the superclass text first means test builds the display from scratch with
		// append, so positions recorded in test count from zero.
		super.setText("", type);
		this.text = text;
		mGeneration++;
		// During the superclass constructor the fields are not yet set; the constructors call
		// setText again once they are.
		if (mContext != null)
			test(text.toString());
	}

    /* 表情图片加载完成后的回调 */
	 public interface HasListener{
		 public void hasImage(SpannableStringBuilder ssb);
	 }	
	 
	/**
	 * Appends whatever builder it is handed to the end of the displayed text.
	 */
	private HasListener mListener = new HasListener(){

		@Override
		public void hasImage(SpannableStringBuilder span) {
            System.out.println("--------------图片来了");
			append(span);
		}
		
	};
	
	/**
	 * Walks content recursively: it appends the text before the first '[', takes the part up to
	 * the first ']', resolves that token, and then recurses on the text after ']'. For example,
	 * "ab[x]cd" appends "ab", handles "[x]", then recurses on "cd", which has no '[' and is
	 * appended. Text from a '[' that has no ']' after it is not appended.
	 */
	private void replaceFace(String content){
		if (content.isEmpty())
			;
		else if (!content.contains("[")) {
			append(content);
		} else {
			int start = content.indexOf("[");
			// 开始之前的就不需要了，因为已经append()到textview里面去了，在循环中进行
			append(content.substring(0, start));
			content.substring(0,start);
			String temp = content.substring(start, content.length());
			if (temp.contains("]")) {
				int end = temp.indexOf("]");
				String face = temp.substring(0, end + 1);
					// Starting at the last '[' makes "[a[b]" resolve as "[b]".
					String reFace = face.substring(face.lastIndexOf("["),
							face.length());
                    
					if (!reFace.equals("[]")) {
                        String resolved = FaceNameResolver.resolve(reFace);
                        if (!resolved.equals(""))
                        {
                            // 如果有的话那就直接读取内容包里面的
                            try {
                                String[] imageFileNames = mContext.getAssets().list("face/chongzi");
                                if (useList(imageFileNames, resolved)) {
                                    getResources().getAssets().open("face/chongzi/" + resolved);
                                } else {
                                    imageFileNames = mContext.getAssets().list("face/chongniang");
                                    if (useList(imageFileNames, resolved)) {
                                        getResources().getAssets().open("face/chongniang/" + resolved);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Names that do not resolve are shown as their raw bracket text.
                            append(reFace);
                        }
                    }
                        temp = temp.substring(end + 1, temp.length());
					    replaceFace(temp);
            }
		}
	} 

	/**
	 * Appends the text in order; a known face shows its bracket text until its image is loaded
	 * and drawn over it.
	 */
	private void test(String content) {
		SpannableString sstr = SpannableString.valueOf(content);
		Matcher matcher = EMOTION_URL.matcher(sstr);
		int last = 0; // end of the previous match
		while (matcher.find()) { // 对全部的匹配内容循环
			final String faceName = matcher.group(0); // 取得匹配内容
			final String face = FaceNameResolver.resolve(faceName);
          
			int start = matcher.start(); // 匹配内容在字符串的开始位置
			int end = matcher.end(); // 匹配内容在字符串的结束位置
			// Appends the plain text between the previous match (or the start) and this one.
			append(content.substring(last, start));
			last = end;
            
			if (!"".equals(face)) {
                SpannableStringBuilder sb = new SpannableStringBuilder(face);
                System.out.println("11111111111111111111");
                // Read before the bracket text is appended, so it is that text's start index. For
                // "hi[x]", "hi" makes the length 2, so pos is 2 and the span later covers 2..5.
                final int pos = length();
                append(faceName);
                // Copied into a local so the worker reports the generation current at request
                // time, not the one current when it finishes.
                final int gen = mGeneration;
                
                // 在子线程中打开表情图片，再交给mHandler生成动画表情
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            // "face/chongzi" is checked first and "face/chongniang" only as a
                            // fallback. A file found in neither folder sends no message, so
                            // the bracket text stays for that match.
                            String[] imageFileNames = mContext.getAssets().list("face/chongzi");
                            boolean useList = useList(imageFileNames, face);
                            if (useList) {
                                InputStream is = getResources().getAssets().open("face/chongzi/" + face);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = pos;
                                msg.arg2 = gen;
                                PendingFace val = new PendingFace();
                                val.setIs(is);
                                val.setTemp(faceName);
                                msg.obj = val;
                                mHandler.sendMessage(msg);
                            } else {
                                imageFileNames = mContext.getAssets().list("face/chongniang");
                                useList = useList(imageFileNames, face);
                                if (useList) {
                                    InputStream is = getResources().getAssets().open("face/chongniang/" + face);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.arg1 = pos;
                                    msg.arg2 = gen;
                                    PendingFace val = new PendingFace();
                                    val.setIs(is);
                                    val.setTemp(faceName);
                                    msg.obj = val;
                                    mHandler.sendMessage(msg);
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    
                }).start();
    
			} else {
                System.out.println("222222222222222222222222");
				// Unresolved tokens stay as plain bracket text.
				append(faceName);
			}
		}
		// Appends the text after the last match; when nothing matched, this is the whole content.
		append(content.substring(last));
	}

	/**
	 * 
	 * 将Drawable 转换成Bitmap
	 * 
	 * @param drawable
	 * @return
	 */

	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	public static boolean useList(String[] arr, String targetValue) {
	      // An exact, case-sensitive match through String.equals on each name the assets folder
	      // lists.
	      return Arrays.asList(arr).contains(targetValue);
	}

}
