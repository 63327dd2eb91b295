/*
 * Draws an ImageView with rounded corners. It renders the normal view into an offscreen ARGB
 * bitmap, strokes an optional rounded border, then erases each corner with a DST_OUT mask path
 * before copying the bitmap to the real canvas. Corner radii and the border come from XML
 * attributes. With no attributes, a density-scaled default of 20 is used. initAttrs runs in every
 * constructor and builds all the paints, so drawing depends on it having run first.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;

/**
 * 自定义圆角图片
 */
public class RoundImageView extends ImageView {
	private Paint maskPaint;//画笔
	private Paint debugPaint;
	private Paint bitmapPaint;//图像图像的画笔 
	/**
	 * Corner radii are in pixels and apply to every corner; X is the horizontal extent and Y the
	 * vertical one.
	 */
	private int radiusX = 20;
	private int radiusY = 20; 
	 private int borderColor;
	    
	    private int borderWidth; 
	    private boolean hasBorder;//是否有边框 
	    Paint borderPaint;//边框画笔
	public RoundImageView(Context context) {
		super(context);
		initAttrs(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.RoundAngleImageView);
			// When an attribute is unset, the default 20 stays in raw pixels and is not
			// density-scaled.
			radiusX = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_rai0RadiusX,
					radiusX);
			radiusY = a.getDimensionPixelSize(
					R.styleable.RoundAngleImageView_rai1RadiusY, radiusY);
			hasBorder = a.getBoolean(R.styleable.RoundAngleImageView_rai2HasBorder, hasBorder);
			borderWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_rai3BorderWidth, borderWidth);
			borderColor = a.getColor(R.styleable.RoundAngleImageView_rai4BorderColor, borderColor);
		} else {
			// The compound assignment truncates back to int, so density 1.5 gives 20 * 1.5 = 30
			// and density 2.75 gives 55.
			float density = context.getResources().getDisplayMetrics().density;
			radiusX *= density;
			radiusY *= density;
			hasBorder = false;
			borderWidth = 0;
		}
		 // Paints are built after the attributes are read, so borderPaint gets the final color and
		 // width.
		 maskPaint=new Paint();
		// 设置画笔颜色为白色
		maskPaint.setColor(Color.WHITE);
		// 设置抗锯齿
		maskPaint.setAntiAlias(true);
		// DST_OUT：用画出的形状挖掉下层图像
		maskPaint
				.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		debugPaint = new Paint();
		debugPaint.setColor(Color.RED);
		debugPaint.setStrokeWidth(5);
		debugPaint.setAntiAlias(true);

		bitmapPaint = new Paint();
		// A null xfermode means the offscreen result is drawn normally over what is already on
		// screen.
		bitmapPaint.setXfermode(null);
		
		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setAntiAlias(true);

	}

	@Override
	public void draw(Canvas canvas) {
		// Bitmap.createBitmap throws for a zero width or height, so a view that has not been laid
		// out is drawn without rounding.
		if (getWidth() <= 0 || getHeight() <= 0) {
			super.draw(canvas);
			return;
		}
		// 创建一个图像
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		// Drawing into a private bitmap means the DST_OUT masks erase only this view's pixels and
		// not what lies beneath it on the screen.
		super.draw(bitmapCanvas);
		// The border is drawn before the corners are cut, so the masks trim its stroke to the same
		// curve as the image.
		drawBorder(bitmapCanvas);
		drawTopLeftCorner(bitmapCanvas);
		drawTopRightCorner(bitmapCanvas);
		drawBottomLeftCorner(bitmapCanvas);
		drawBottomRightCorner(bitmapCanvas);
		// 在原始图像上绘制所需要的图像
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		bitmap.recycle();
	}

	private void drawBorder(Canvas bitmapCanvas) {
		if (hasBorder) {
			int w = getWidth();
	        int h = getHeight();
	        RectF mBounds= new RectF(0,0,w,h); 
			 
    		// The stroke is centered on the view's edge, so about half of borderWidth falls
    		// outside the bitmap and is lost.
    		bitmapCanvas.drawRoundRect(mBounds, radiusX, radiusY, borderPaint); 
		}
	}

	// 画左上角圆角
	private void drawTopLeftCorner(Canvas canvas) {
		// 绘制一个左上角的边框
		Path path = new Path();
		// 移动到直线起点
		path.moveTo(0, radiusY);
		// 绘制左边的直线
		path.lineTo(0, 0);
		// 绘制顶部的直线
		path.lineTo(radiusX, 0);
		// The arc runs from the top point (radiusX, 0) counterclockwise to the left point (0,
		// radiusY). With radius 20, the closed shape is the 20x20 corner square minus the quarter
		// ellipse of the 40x40 oval, which is the area to erase.
		path.arcTo(new RectF(0, 0, radiusX * 2, radiusY * 2), -90, -90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

	// 画左下角圆角
	private void drawBottomLeftCorner(Canvas canvas) {
		// 绘制一个左下角的边框
		Path path = new Path();
		// 移动到直线起点
		path.moveTo(0,getHeight() - radiusY);
		// 绘制左边的直线
		path.lineTo(0,getHeight());
		// 绘制底部的直线
		path.lineTo(radiusX, getHeight());
		// Starting at 90 degrees begins at the bottom point (radiusX, height), and the sweep ends
		// at the left point (0, height - radiusY), closing the corner region.
		path.arcTo(new RectF(0, getHeight()-2*radiusY, radiusX*2+0, getHeight()), 90, 90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

	// 画右下角圆角
	private void drawBottomRightCorner(Canvas canvas) {
		Path path = new Path();
		// 移动到直线起点 getHeight()高度
		path.moveTo(getWidth() - radiusX, getHeight());
		// 绘制底部的直线
		path.lineTo(getWidth(), getHeight());
		// 绘制右边的直线
		path.lineTo(getWidth(), getHeight() - radiusY);
		// The arc goes from the right point (width, height - radiusY) at 0 degrees to the bottom
		// point (width - radiusX, height), where the path began.
		path.arcTo(new RectF(getWidth() - radiusX * 2, getHeight() - radiusY * 2,
				getWidth(), getHeight()), 0, 90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

	// 画右上角圆角
	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();
		// 移动到直线起点
		path.moveTo(getWidth(), radiusY);
		// 绘制右边的直线
		path.lineTo(getWidth(), 0);
		// 绘制顶部的直线
		path.lineTo(getWidth() - radiusX, 0);
		// Starting at -90 degrees puts the arc start at (width - radiusX, 0), matching the current
		// point. The sweep ends at (width, radiusY), where the path started.
		path.arcTo(
				new RectF(getWidth() - radiusX * 2, 0, getWidth(), radiusY * 2+0),
				-90, 90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

}
