/*
 * A LinearLayout subclass that places its children itself in wrapping rows and builds them from a
 * string in which bracketed tokens become face images. setText clears the children, then
 * replaceFace walks the string recursively. It adds TextViews for plain text, and for tokens
 * FaceNameResolver recognizes it calls the listener, which inflates an animated Fresco image view.
 * onMeasure computes each child's rectangle into a map keyed by child, and onLayout places
 * children from that map, so placement depends on the preceding measure pass.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.FaceNameResolver;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceText extends LinearLayout {
  
    /**
     * Chooses the face_big_image layout and the chongniang asset folder when getBigFaceName
     * returns non-null; otherwise it uses face_image and the chongzi folder. In both cases the
     * file name comes from getFaceName.
     */
    private HasListener mListener  = new HasListener() {
        
        @Override
        public void hasImage(String path) {
            String bigFaceName = FaceNameResolver.getBigFaceName(path);
            String faceName = FaceNameResolver.getFaceName(path);
            LayoutInflater inf ;
            View view ;
            SimpleDraweeView simpleDrawView;
            Uri video_Uri ;
            if(bigFaceName!=null){
                inf=LayoutInflater.from(mContext);
                view = inf.inflate(R.layout.face_big_image, null);
                 simpleDrawView =  ((SimpleDraweeView)view.findViewById(R.id.face_img));  // 不需要再考虑图片空间是否不足，控件自动适应大小
                 video_Uri = UriUtil.parseUriOrNull("asset:///face/chongniang/"+faceName);
            }else{
                inf=LayoutInflater.from(mContext);
                view = inf.inflate(R.layout.face_image, null);
                simpleDrawView = ((SimpleDraweeView)view.findViewById(R.id.face_img));  // 不需要再考虑图片空间是否不足，控件自动适应大小
                video_Uri = UriUtil.parseUriOrNull("asset:///face/chongzi/"+faceName);
            }
            // Animated images start playing as soon as they load.
            DraweeController controller = Fresco.newDraweeControllerBuilder() .setUri(video_Uri)
                    .setAutoPlayAnimations(true)  
                    .build();  
            simpleDrawView.setController(controller);  
           // Appended after the text views added so far, so images keep their place in reading
           // order.
           FaceText.this.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    };
  
    private Context mContext;

    public FaceText(Context context) {
        super(context);
        this.mContext=context;
    }

    public FaceText(Context context, AttributeSet attrs) {
        super(context, attrs);     
        this.mContext=context;
    }

    public FaceText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);     
        this.mContext=context;
    }

    /**
     * Maps each child to its computed Position; cleared and rebuilt on every measure.
     */
    Hashtable map = new Hashtable();
    /**
     * Running bounds of the child being placed; after the loop, mBottom holds the last child's
     * bottom.
     */
    int mLeft;
    int mRight;
    int mTop;
    int mBottom;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the available width is used; the measure mode is ignored.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int count = getChildCount();

        map.clear();
        mLeft = 0;// Left值
        mRight = 0;// right值
        mTop = 5;// top值
        mBottom = 0;

        int j = 0;// 当前行第一个子控件的下标
        int lastTop = 0;// 上一个子控件的top值
        int usedWidth = 0;// 当前行已占用的宽度
        int rowHeight = 0;// 当前行最大高度

        for (int i = 0; i < count; i++)
        {
            View chlid = getChildAt(i);
            // TextViews are measured with unlimited width and an exact 28 dp height; other
            // children get 0, which is an unspecified spec for both axes.
            if (chlid instanceof TextView) {
            //文字设置每行高度
                chlid.measure(0, MeasureSpec.makeMeasureSpec((int) DensityUtils.dpToPx(mContext, 28.0F), MeasureSpec.EXACTLY));

            } else{          
                chlid.measure(0, 0);
            }

            int cWidth = chlid.getMeasuredWidth();
            int cHeight = chlid.getMeasuredHeight();

            int newWidth = usedWidth + cWidth;

            Position position = new Position();
            // 位置设置
            mLeft = getPosition(i - j, i);
            mRight = mLeft + chlid.getMeasuredWidth();

            // Row breaks count child widths, the 8 px gaps and the padding. The new row's
            // top is the previous top plus the previous row's tallest height plus 20.
            if (mRight + getPaddingRight() > sizeWidth) {
                // 换行
                mLeft = getPaddingLeft();
                mRight = mLeft + chlid.getMeasuredWidth();
                mTop = lastTop + rowHeight + 20;
                rowHeight = 0;
                // The wrapped child becomes the first of the new row, so later getPosition calls
                // start counting from it.
                j = i;
                usedWidth = cWidth;
            } else {
                usedWidth = newWidth;
            }
            mBottom = mTop + chlid.getMeasuredHeight();
            lastTop = mTop;
            rowHeight = Math.max(rowHeight, cHeight);
            // 设置周围距离

            position.left = mLeft;
            // Only the top is shifted down by 3. For example, mTop 5 and height 50 give top 8 and
            // bottom 55, so the child is drawn 3 px shorter than it measured.
            position.top = mTop + 3;
            position.right = mRight;
            position.bottom = mBottom;
            
          
            map.put(chlid, position);

        }
        // Height is the last child's bottom plus 30. With no children that is 0 + 30 = 30.
        setMeasuredDimension(sizeWidth, mBottom+30);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without explicit params start at 0 by 0.
        return new LayoutParams(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            Position position = (Position) map.get(view);
            // Children added since the last measure have no map entry and are skipped, with a log
            // line, until the next measure.
            if (position != null)
                view.layout(position.left, position.top, position.right, position.bottom);
            else
                Log.i("MyLayout", "error");

        }

    }

    private class Position {
        int left;
        int right;
        int top;
        int bottom;
    }

    /**
     * Recursive sum: each step moves one child back until i reaches 0, the first child of the row,
     * which sits at the left padding.
     */
    public int getPosition(int i, int j) {
        if (i > 0) {

            return getPosition(i - 1, j - 1) + getChildAt(j - 1).getMeasuredWidth() + 8;
        } else {
            return getPaddingLeft();

        }
    }

    /**
     * Replaces all previous children with the parsed content.
     */
    public void setText(String str) {
        this.removeAllViews();
        replaceFace(str);
    }
    /**
     * Matches the shortest run of non-whitespace inside square brackets; used by test.
     */
    private static Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");    
    private void replaceFace(String str) {
        // Empty input ends the recursion in replaceFace.
        if(str.isEmpty()){
            return;
        }
        if(!str.contains("[")){
            TextView textview = new TextView(mContext);
            textview.setGravity(Gravity.BOTTOM);
            textview.setText(str);
            FaceText.this.addView(textview, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(mContext, 28.0F)));
        }else{
           // The text before the first "[" gets its own TextView, which is empty when the string
           // starts with "[".
           int begin= str.indexOf("[");
           TextView textview = new TextView(mContext);
           textview.setGravity(Gravity.BOTTOM);
           textview.setText(str.substring(0, begin));
           FaceText.this.addView(textview, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(mContext, 28.0F)));
         
            String sub = str.substring(begin, str.length());
            if (sub.contains("]")){
               // For example, "[a[b]c" gives head "[a[b]" and open 2. That adds a TextView "[a",
               // handles token "[b]", and recurses on "c".
               int last = sub.indexOf("]");
               String  head =  sub.substring(0, last +1 );
               int open = head.lastIndexOf("[");
               if (open > 0) {
                   TextView beforeTokenView = new TextView(mContext);
                   beforeTokenView.setGravity(Gravity.BOTTOM);
                   beforeTokenView.setText(head.substring(0, open));
                   FaceText.this.addView(beforeTokenView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(mContext, 28.0F)));
               }
               // Starts at the last "[" before the first "]", so token never contains another "[".
               String token =head.substring(open, head.length());
               // An empty "[]" adds nothing.
               if (!token.equals("[]")) {               
                   SpannableStringBuilder builder = new SpannableStringBuilder(token); 
                   // Only tokens for which FaceNameResolver returns a non-empty name become
                   // images; any other token is kept as literal text.
                   if (!FaceNameResolver.getFaceName(token).equals("")) {
                     mListener.hasImage(token);
                   } else{
                       TextView tokenView = new TextView(mContext);
                       tokenView.setGravity(Gravity.BOTTOM);
                       tokenView.setText(token);
                       FaceText.this.addView(tokenView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(mContext, 28.0F)));
                     
                   }                  
             }
               // Recurses on whatever follows the closing bracket, so each level handles one
               // token.
               replaceFace(sub.substring(last+1, sub.length()));
            } else {
               // Without a closing bracket, the rest, from "[" onward, is shown as plain text.
               TextView restView = new TextView(mContext);
               restView.setGravity(Gravity.BOTTOM);
               restView.setText(sub);
               FaceText.this.addView(restView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) DensityUtils.dpToPx(mContext, 28.0F)));
            }
        }
    }
    /**
     * For each regex match, passes the resolved face name rather than the token to the listener,
     * or adds the token as text when it is not recognized. Plain text between matches is not
     * added.
     */
    private void test(String content){
        SpannableString spannableString = SpannableString.valueOf(content);
        Matcher matcher = EMOTION_URL.matcher(spannableString);
        while (matcher.find()) {
            String tempText = matcher.group(0);
            int start = matcher.start();
            int end = matcher.end();
            String img = FaceNameResolver.getFaceName(tempText);           
            if (!"".equals(img)) {  
                mListener.hasImage(img);
            } else {
                TextView textview = new TextView(mContext);
                textview.setText(tempText);
                FaceText.this.addView(textview, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }
    
    /**
     * Linear search for an exact string match; returns false for an empty array.
     */
    public static boolean useList(String[] arr, String targetValue) {
        return Arrays.asList(arr).contains(targetValue);
    }
    
    /**
     * Callback that turns a recognized token into a child view of this layout.
     */
    public interface HasListener{
         void hasImage(String path);
    }
}
