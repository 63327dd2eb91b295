/*
 * Reads the status bar height in pixels and sizes a placeholder view to it.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 状态栏高度工具类
 */

public class StatusBarUtils {


   /**
    * Looks up status_bar_height in the platform's internal dimension resources by reflection and
    * converts it to pixels. A null context or any failure along the way returns 0.
    */
   public int  getStatusBarHeight(Context context) {
       Class<?> c = null;
       Object obj = null;
       java.lang.reflect.Field field = null;
       int resId = 0, statusBarHeight = 0;
       try {
           if (context==null)return statusBarHeight;
           c = Class.forName("com.android.internal.R$dimen");
           obj = c.newInstance();
           field = c.getField("status_bar_height");
           resId = Integer.parseInt(field.get(obj).toString());
           statusBarHeight = context.getResources().getDimensionPixelSize(resId);
           return statusBarHeight;
       } catch (Exception e) {
           e.printStackTrace();
       }
       return statusBarHeight;
   }

    public void applyStatusBarPadding(Context context,View view) {
        // Sets the view's layout height, not its padding, and only on KitKat and later when a
        // height was found. The view's layout params must be LinearLayout.LayoutParams, or the
        // cast fails.
        if (isKitKatOrAbove()&&view!=null&&getStatusBarHeight(context)>0) {
            LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height =getStatusBarHeight(context);
            view.setLayoutParams(layoutParams);
        }
    }


    public  boolean isKitKatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

}
