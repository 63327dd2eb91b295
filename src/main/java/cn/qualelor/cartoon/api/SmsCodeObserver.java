package cn.qualelor.cartoon.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信提取校验码监听器
 */
public class SmsCodeObserver extends ContentObserver {
    private Cursor cursor = null;
    private Context context;
    private SmsCodeCallback callback = null;

    public SmsCodeObserver(Context context, Handler handler, SmsCodeCallback callback) {
        super(handler);
        this.context = context;
        this.callback = callback;
    }


    /**
     * 从字符串中截取最后一段不少于4位的数字
     *
     * @param text 传入的字符串
     * @return 截取得到的数字，没有时为空字符串
     */
    public String extractCode(String text) {
        Pattern p = Pattern.compile("[0-9\\.]+");
        Matcher m = p.matcher(text);
        String code = "";
        while (m.find()) {
            if (m.group().length() >= 4) {
                System.out.print(m.group());
                code = m.group();
            }
        }
        return code;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // 读取收件箱中指定号码的短信
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(Uri.parse("content://sms/inbox"),
                    new String[]{"_id", "address", "read", "body"},
                    " address=? and read=?",
                    new String[]{"10690000000000000", "0"}, "_id desc");
        } catch (SecurityException e) {
            AppUtils.showToast(context, R.string.no_sms_permisson);
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (cursor != null && cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put("read", "1");
            // Only the newest matching message is read; the callback receives an empty string when
            // it holds no run of four or more characters.
            cursor.moveToNext();
            int bodyIdx = cursor.getColumnIndex("body");
            String body = cursor.getString(bodyIdx);
            if (callback != null) {
                callback.onCodeReceived(extractCode(body));
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cursor.close();
        }
    }

    public interface SmsCodeCallback {
        void onCodeReceived(String code);
    }
}
