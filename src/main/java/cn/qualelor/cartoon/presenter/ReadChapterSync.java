/*
 * Fetches the read-chapter settings for a user and stores the four integers read_chapter_a,
 * read_chapter_b, notify_count and notify_again in the private READ_CHAPTER preferences. With the
 * no-argument constructor the context is null and saveReadChapter sends nothing.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadChapterSync {

    private Context context;

    public ReadChapterSync() {
    }

    public ReadChapterSync(Context context) {
        super();
        this.context = context;
    }


    public void saveReadChapter(int userid) {
        if (context != null) {
            HttpRequest2 request2 = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        // The response is read as text holding a JSON data string; if data or any
                        // of the four keys is missing, getString or getInt throws, the catch logs
                        // it and commit is never reached, so none of the puts are saved.
                        JSONObject object = new JSONObject(obj.toString());
                        String data = object.getString("data");
                        if (data != null) {
                            object = new JSONObject(data);
                            SharedPreferences.Editor spEditor = context.getSharedPreferences("READ_CHAPTER", context.MODE_PRIVATE).edit();
                            spEditor.putInt("read_chapter_a", object.getInt("read_chapter_a"));
                            spEditor.putInt("read_chapter_b", object.getInt("read_chapter_b"));
                            spEditor.putInt("notify_count", object.getInt("notify_count"));
                            spEditor.putInt("notify_again", object.getInt("notify_again"));
                            spEditor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            request2.setUrl(ApiUrls.readChapterUrl);
            request2.addParam("userid", userid);
            request2.send();

        }
    }
}
