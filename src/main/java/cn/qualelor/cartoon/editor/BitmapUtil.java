/*
 * Decodes image files for the editor at a reduced power-of-two sample size and makes mutable
 * ARGB_8888 copies. decodeSampledBitmap reads the file twice: first for bounds only, then for
 * pixels.
 */
package cn.qualelor.cartoon.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 编辑器用的图片解码
 */
public class BitmapUtil {

    /** 按目标尺寸采样解码; 文件不存在或无法解码时返回 null */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // A missing or unreadable file leaves the bounds unset, so null is returned before any
        // pixel decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // The sample doubles while both halved sides still reach the requested size: 4000x3000
            // requested at 1000x1000 stops at 2, since 4000/4 = 1000 but 3000/4 = 750.
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** 转成可在画布上绘制的 ARGB_8888 副本 */
    public static Bitmap convertBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
