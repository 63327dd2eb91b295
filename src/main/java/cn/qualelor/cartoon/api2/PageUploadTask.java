/*
 * Uploads local page images in two steps. startUpload posts a prepare request built from
 * setUploadParams, and on success uploadPage sends pages one at a time, each success starting the
 * next. A success callback with state 0 calls onFinished. Request errors, upload failures, the
 * cancelled state or running past the page count call onFailed. setUploadParams must run before
 * startUpload.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.bean.PrepareUploadInfo;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.PageUploadRequest;

import java.io.File;
import java.util.List;
import com.netlib.http.core.HttpResponse;

/**
 * 页面上传接口，可以上传并上传可以继续上传图片。
 */
public class PageUploadTask {

	public static final int STATE_UNSET = -1;
	public static final int STATE_START = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_FINISHED = 3;
	public static final int UPLOAD_DELAY = 1500;


	private int	state =STATE_UNSET ;

	private Context context;

	/** 接口上传参数 **/
	private int userId;
	private String content;
	private int bookId;
	private List<String>	pagePaths;
	private int lastId;
	private PrepareUploadInfo uploadInfo;
	private String city;
	
	private UploadListener listener;

	/**
	 * 构造函数。
	 *
	 * @param context
	 */
	public PageUploadTask(Context context) {
		this.context=context;
	}

	/**
	 * Empty or null content becomes "". pagePaths may be null here, in which case startUpload
	 * sends a page_count of 0.
	 */
	public void setUploadParams(int userId,int bookId,String content,List<String> pagePaths,String city){
		this.userId = userId;
		this.content = TextUtils.isEmpty(content)?"":content;
		this.bookId=bookId;
		this.pagePaths=pagePaths;
		this.city =city;
	}


	/**
	 * 启动上传接口.
	 */
	public void startUpload(){
		// A null response object ends the flow without calling either listener method.
		HttpRequest2 request = new HttpRequest2(context, PrepareUploadInfo.class, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object obj) {
				if(obj!=null){
					uploadInfo = (PrepareUploadInfo) obj;

					// The page count comes from the server response, not from the local list size.
					uploadPage(uploadInfo, 0, uploadInfo.getPage_count());
				}

			}
		});
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				notifyFailed();
			}
		});
		request.setUrl(ApiUrls.PREPARE_UPLOAD);
		request.setPost(true);
		request.addParam("userid", userId);
		request.addParam("page_count",pagePaths==null?0:pagePaths.size());
		request.addParam("content", content);
		request.addParam("bid", bookId);
		request.addParam("last_id", lastId);
		request.addParam("city", city);
		request.send();
	}

	/**
	 * Recurses through callbacks and sends the 1-based page number pageIndex+1. With pageCount 3,
	 * indexes 0, 1 and 2 go up as pages 1, 2 and 3, and index 3 hits the first guard. An empty
	 * path list sends nothing and calls no listener method.
	 */
	private void uploadPage(final PrepareUploadInfo info,final int pageIndex,final int pageCount){

		// Past the last page, the state becomes STATE_FINISHED and the listener receives onFailed.
		if(pageIndex>pageCount-1){
			state = STATE_FINISHED;
			notifyFailed();
			return;
		}
		if(state == STATE_CANCELLED){
			notifyFailed();
			return;
		}
		final int nextIndex = pageIndex+1;

		// Reads the file at pageIndex, so pagePaths needs at least as many entries as the server's
		// page count.
		if(pagePaths.size()!=0){
			new PageUploadRequest(context, info.getUserid(), pageIndex+1, info.getWorks_id(), new File(pagePaths.get(pageIndex)), info.getUp_server(), info.getTest(), info.getSrc_server_id(), true, new PageUploadRequest.UploadCallback() {
				@Override
				public void onSuccess(int index,int state) {
					if(state==0){
						//上传完成
						notifyFinished();
					}else{
						//上传下一页.
						uploadPage(info, nextIndex, pageCount);
					}
				}

				@Override
				public void onFailure() {
					//上传失败.
					notifyFailed();
				}
			}).start();
		}

	}

	private void notifyFinished(){
		if(listener!=null){
			listener.onFinished();
		}
	}

	private void notifyFailed(){
		if(listener!=null){
			listener.onFailed();
		}
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}

	public interface UploadListener{

		public void onFinished();
		public void onFailed();
	}
}
