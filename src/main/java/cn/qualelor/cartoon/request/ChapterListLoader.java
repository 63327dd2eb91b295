/*
 * Parameters are set in the constructor, so buildRequest only sets the chapter-list URL. On
 * success, Gson reads the reply's data into a chapter object, and its list is stored in the book.
 * Each chapter is then reported in order, followed by the whole book. A missing data object, a
 * rejected reply or a failed request gives onChapterListFailed.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 一本漫画的章节目录, 填进给定的书里
 */
public class ChapterListLoader extends RequestTask {

    public interface ChapterListListener {
        void onChapterListLoaded(CartoonBookDetailInfo info);

        void onChapterListFailed();

        void onChapterLoaded(int index, int count, CartoonBookChapterInfo chapter);
    }

    private final CartoonBookDetailInfo book;
    private final ChapterListListener listener;

    public ChapterListLoader(Context context, int bookId, CartoonBookDetailInfo book, ChapterListListener listener) {
        super(context);
        // A null book is replaced by a new one, so onChapterListLoaded always gets a non-null
        // book.
        this.book = book == null ? new CartoonBookDetailInfo() : book;
        this.listener = listener;
        putParam("id", bookId);
        putParam("view_type", 1);
        // The user id is always the app's current user; callers cannot choose another.
        setUserId(getAppContext().getUserId());
    }

    @Override
    protected void onSuccess(Message m) {
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) m.obj;
        try {
            JSONObject data = holder.getJson().getJSONObject("data");
            CartoonChapterObj obj = new Gson().fromJson(data.toString(), CartoonChapterObj.class);
            // A reply whose chapter list is null is stored as an empty list, giving no
            // onChapterLoaded and one onChapterListLoaded.
            ArrayList<CartoonBookChapterInfo> list = obj.getData() == null
                    ? new ArrayList<CartoonBookChapterInfo>() : obj.getData();
            book.setChapterList(list);
            // Example: three chapters give onChapterLoaded(0,3,…), (1,3,…) and (2,3,…), all after
            // the list is already set on the book.
            for (int i = 0; i < list.size(); i++) {
                listener.onChapterLoaded(i, list.size(), list.get(i));
            }
            listener.onChapterListLoaded(book);
        } catch (JSONException e) {
            listener.onChapterListFailed();
        }
    }

    @Override
    protected void onResponse(Message m) {
        super.onResponse(m);
        listener.onChapterListFailed();
    }

    @Override
    protected void onError(Message m) {
        super.onError(m);
        listener.onChapterListFailed();
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.CHAPTER_LIST);
        return execute();
    }
}
