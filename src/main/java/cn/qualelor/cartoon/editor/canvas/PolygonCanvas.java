/*
 * Keeps one polygon, given as a list of points, together with a bitmap and a Canvas that draws
 * into that bitmap. The polygon's bounding-box width and height set both the decode size and the
 * scale used to fit the image, so setPoints or setPointsFromString must run before loadImage.
 * loadImage decodes the image, attaches the canvas and fits matrix so the image covers the box;
 * displayMatrix keeps a copy of that fit. release drops the canvas and bitmap references and
 * raises needsRebuild, and rebuildBitmap then decodes again from imagePath. setMatrixValues can
 * restore the matrix from a saved string.
 */
package cn.qualelor.cartoon.editor.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;

import cn.qualelor.cartoon.editor.BitmapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Description:画布
 */
public class PolygonCanvas {
    /**
     * Replaced by loadImage, rebuildBitmap and makeMutableBitmap, and null when decoding fails or
     * after release.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Maps bitmap pixels into the polygon's bounding box. getMatrix returns this same instance, so
     * changes a caller makes to it stay in effect until the next fitMatrixToBitmap resets it.
     */
    private Matrix matrix = new Matrix();

    public PointF getCentroid() {
        return centroid;
    }

    /**
     * The plain average of the vertices, recomputed on every setPoints.
     */
    private PointF centroid;
    /**
     * path is the closed outline of points; offsetPath is the same outline moved by -offset on
     * both axes.
     */
    private Path path, offsetPath;
    /**
     * setPoints sets this to (minX, minY), the top-left corner of the bounding box; setCenter can
     * override it until the next setPoints.
     */
    private PointF center;

    public Path getPath() {
        return path;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public List<PointF> getPoints() {
        return points;
    }

    private List<PointF> points;
    /**
     * Bounding-box width, max x minus min x. Cast to int, it is also the target width passed to
     * the sampled decode.
     */
    private float width;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private float height;

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    public Path getOffsetPath() {
        return offsetPath;
    }

    /**
     * An independent copy taken right after fitting, so later edits to matrix leave it unchanged.
     */
    private Matrix displayMatrix;

    /**
     * If the decode fails, bitmap is null and fitMatrixToBitmap leaves matrix unchanged. The
     * canvas is created once and reused on later calls.
     */
    public void loadImage(String path) {
        this.imagePath = path;
        bitmap = decodeBitmap();

        if (canvas == null) {
            canvas = new Canvas();
            // Clears no flags (0) and turns on anti-aliasing and bitmap filtering for every draw
            // through this canvas.
            PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(setfil);
        }
        canvas.setBitmap(bitmap);
        fitMatrixToBitmap(bitmap);
    }

    /**
     * Decodes imagePath sampled against the polygon's width and height (truncated to int) and
     * passes the result through BitmapUtil.convertBitmap. It returns null when the path is empty
     * or the decode yields nothing.
     */
    private Bitmap decodeBitmap() {
        Bitmap bmp = null;
        Bitmap bm = null;
        if (!TextUtils.isEmpty(imagePath)) {
            bm = BitmapUtil.decodeSampledBitmap(imagePath, (int) width, (int) height);
        }
        if (bm != null) {
            bmp = BitmapUtil.convertBitmap(bm);
        }

        // The sampled intermediate is recycled once the converted bitmap has been made from it.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        return bmp;
    }

    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    /**
     * The canvas and bitmap references are cleared only while a live bitmap is held. needsRebuild
     * is set in every case, so the next rebuildBitmap decodes again.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas = null;
            if (!bitmap.isRecycled())
                bitmap = null;
        }
        needsRebuild = true;
    }

    /**
     * A boxed flag that starts false, is set by release and is cleared by rebuildBitmap.
     */
    private Boolean needsRebuild = false;

    /**
     * Does nothing unless release ran first. Unlike loadImage it does not refit the matrix, so a
     * matrix the user has adjusted is kept.
     */
    public void rebuildBitmap() {
        if (needsRebuild) {
            bitmap = decodeBitmap();
            if (canvas == null) {
                canvas = new Canvas();
                PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(setfil);
            }
            canvas.setBitmap(bitmap);
            needsRebuild = false;
        }
    }

    /**
     * Expects nine comma-separated floats in Matrix.setValues order, for example
     * "1,0,0,0,1,0,0,0,1" for identity. With any other count the array keeps its default zeros,
     * and those are still applied. A non-numeric entry throws NumberFormatException.
     */
    public void setMatrixValues(String mx) {
        if (matrix == null) {
            matrix = new Matrix();
        }
        float[] values = new float[9];
        String[] sarr = mx.split(",");
        if (sarr.length == 9) {
            for (int i = 0; i < sarr.length; i++) {
                values[i] = Float.parseFloat(sarr[i]);
            }
        }
        matrix.setValues(values);
    }

    private void createBlankBitmap(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Installs a mutable ARGB_8888 copy of a fresh decode, which the canvas can draw into. The old
     * bitmap is recycled first and the decoded source after the copy. If the decode fails, nothing
     * changes.
     */
    public void makeMutableBitmap() {
        Bitmap bm = decodeBitmap();
        if (bm != null) {
            recycleBitmap();
            bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
            bm.recycle();
            if (bitmap != null && canvas != null) {
                canvas.setBitmap(bitmap);
            }
        }
    }

    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Reads "x0,y0,x1,y1,..." as pairs. size = length / 2 drops a trailing odd value:
     * "0,0,10,0,10,5" gives three points, while "1,2,3" gives one point (1,2). An empty string
     * splits to one element, so size is 0 and the list is empty.
     */
    public void setPointsFromString(String points) {
        List<PointF> pList = new ArrayList<>();
        String[] sarr = points.split(",");
        final int size = sarr.length / 2;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                pList.add(new PointF(Float.parseFloat(sarr[i * 2]), Float.parseFloat(sarr[i * 2 + 1])));
            }
        }
        setPoints(pList);
    }

    /**
     * Keeps the caller's list by reference, then rebuilds the path, bounds, corner, centroid and
     * offset outline from it. A null or empty list gives an empty path, width and height 0, and a
     * centroid of (0,0).
     */
    public void setPoints(List<PointF> points) {
        this.points = points;
        path = new Path();
        if (points != null && points.size() > 0) {
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    path.moveTo(points.get(i).x, points.get(i).y);
                } else {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
            }
            // Draws the closing edge back to the first vertex explicitly before close().
            path.lineTo(points.get(0).x, points.get(0).y);

            path.close();
        }

        width = computeWidth();
        height = computeHeight();
        center = new PointF(minX(), minY());
        centroid = computeCentroid();
        buildOffsetPath(points);
    }

    /**
     * The shift, in pixels, applied to each vertex of offsetPath.
     */
    private float offset = 1;

    private void buildOffsetPath(List<PointF> points) {
        offsetPath = new Path();
        if (points != null && points.size() > 0) {
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    offsetPath.moveTo(points.get(i).x - offset, points.get(i).y - offset);
                } else {
                    offsetPath.lineTo(points.get(i).x - offset, points.get(i).y - offset);
                }
            }
            offsetPath.lineTo(points.get(0).x - offset, points.get(0).y - offset);
            offsetPath.close();
        }
    }

    /**
     * 按较大的缩放比让图片铺满画布并居中
     */
    private void fitMatrixToBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int bmpw = bitmap.getWidth();
            int bmph = bitmap.getHeight();

            // Example: a 200x100 box and a 400x400 bitmap give ratios 0.5 and 0.25. The larger,
            // 0.5, scales the image to 200x200, so tranX = 0 and tranY = (100 - 200) / 2 = -50,
            // and 50 pixels are cut off at the top and at the bottom.
            float widthRatio = width / bmpw;
            float heightRatio = height / bmph;

            matrix.reset();
            float maxRatio = Math.max(widthRatio, heightRatio);

            matrix.postScale(maxRatio, maxRatio);
            float tranX = (width - maxRatio * bmpw) / 2;
            float tranY = (height - maxRatio * bmph) / 2;

            matrix.postTranslate(tranX, tranY);
            displayMatrix = new Matrix(matrix);
        }
    }

    /**
     * Example: vertices (0,0), (4,0) and (4,2) give (8/3, 2/3). It returns (0,0) when there are no
     * points.
     */
    private PointF computeCentroid() {
        PointF ce = new PointF();
        float totalX = 0;
        float totalY = 0;
        if (points != null && points.size() > 0) {
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                PointF point = it.next();
                totalX += point.x;
                totalY += point.y;
            }
            ce.x = totalX / points.size();
            ce.y = totalY / points.size();
        }
        return ce;
    }

    /**
     * Returns 0 for no points. A single point or points all on one vertical line also give 0.
     */
    private float computeWidth() {
        if (points != null && points.size() != 0) {
            List<Float> pxlist = new ArrayList<>();
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pxlist.add(it.next().x);
            }
            return maxValue(pxlist) - minValue(pxlist);
        }
        return 0;
    }

    private float computeHeight() {
        if (points != null && points.size() != 0) {
            List<Float> pylist = new ArrayList<>();
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pylist.add(it.next().y);
            }
            return maxValue(pylist) - minValue(pylist);
        }
        return 0;
    }

    /**
     * Returns 0 when there are no points, which cannot be told apart from a real minimum of 0. The
     * same holds for minY, maxX and maxY.
     */
    public float minX() {
        if (points != null && points.size() != 0) {
            List<Float> pxlist = new ArrayList<>();
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pxlist.add(it.next().x);
            }
            return minValue(pxlist);
        }
        return 0;
    }

    public float minY() {
        if (points != null && points.size() != 0) {
            List<Float> pylist = new ArrayList<>();
            // 获取所有Y点集合
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pylist.add(it.next().y);
            }
            return minValue(pylist);
        }
        return 0;
    }

    public float maxY() {
        if (points != null && points.size() != 0) {
            List<Float> pylist = new ArrayList<>();
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pylist.add(it.next().y);
            }
            return maxValue(pylist);
        }
        return 0;
    }

    public float maxX() {
        if (points != null && points.size() != 0) {
            List<Float> pxlist = new ArrayList<Float>();
            Iterator<PointF> it = points.iterator();
            while (it.hasNext()) {
                pxlist.add(it.next().x);
            }
            return maxValue(pxlist);
        }
        return 0;
    }

    /**
     * Sorts the given list in place and takes its last element. Every caller passes a freshly
     * built, non-empty list, so sorting costs n log n but changes no shared state.
     */
    private float maxValue(List<Float> mList) {
        Collections.sort(mList);
        return mList.get(mList.size() - 1);
    }

    private float minValue(List<Float> mList) {
        Collections.sort(mList);
        return mList.get(0);
    }

    /**
     * setPoints recomputes this value and overwrites whatever was set here.
     */
    public void setCenter(PointF center) {
        this.center = center;
    }

    public PointF getCenter() {
        return center;
    }
}
