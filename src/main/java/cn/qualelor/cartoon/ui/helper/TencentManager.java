/*
 * Holds one static Tencent SDK instance. init must run before getTencent or login, because tencent
 * stays null until then. login casts its context, so the caller must pass an Activity.
 */
package cn.qualelor.cartoon.ui.helper;

import android.app.Activity;
import android.content.Context;

import com.umeng.qq.tencent.Tencent;

public class TencentManager
{

    public static Tencent tencent;

    public static void init(Context context){
         tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    public static Tencent getTencent()
    {
        return tencent;
    }

    public static void login(Context context, BaseUiListener listener)
    {
        tencent.login((Activity) context, "all", listener);
    }
}
