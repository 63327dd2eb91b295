/*
 * Fetches the current user's watermark setting from the server and stores it in AppContext.
 * addWaterMark scales a bundled mark relative to the source width and passes both bitmaps to
 * ImageWaterMarker.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.WaterMarkBean;
import cn.qualelor.cartoon.common.ImageWaterMarker;

import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

public class WaterMarkUtils {
	public static void fetchWaterMarkSetting() {
		final AppContext appContext = AppContext.getInstance();
		RequestBuilder builder = HttpClient.get().url(ApiUrls.WATER_MARK_URL)
				.addParam("userid", String.valueOf(appContext.getUserId()));
		builder.build().execute(new ResultCallback2() {
			@Override
			public void onError(Call request, Exception e, int requestType) {
				
			}
			@Override
			public void onResponse(Object response, int request) {
					handleResponse((String)response,request);
			}
			public void handleResponse(String resultJson, int requestType) {
				BaseBean data = null;
				data = GsonUtils.fromJsonToBean(resultJson, WaterMarkBean.class);
				// Only a parsed response with code 0 changes the setting; errors, unparsable text
				// and other codes leave it as it was. mark_set 1 turns watermarking on, and any
				// other value turns it off.
				if(data != null && data.getCode() == 0){
					if(((WaterMarkBean)data.getData()).getMark_set() == 1) {
						//表示开启保存水印
						appContext.setSaveWaterMark(true);
					}else{
						//不保存水印
						appContext.setSaveWaterMark(false);
					}
				}
			}
		});
	}

	/**
	 * djc图片水印
	 * @param context
	 * @param path
	 * @param sourceBitmap
	 * @return
	 */
	public static Bitmap addWaterMark(Context context,String path,Bitmap sourceBitmap) {
		Bitmap result = sourceBitmap;
		float sourceBitmapWidth = sourceBitmap.getWidth();
		float sourceBitmapHeight = sourceBitmap.getHeight();
		float heightUnitScale = sourceBitmapHeight / sourceBitmapWidth;
		// Bitmaps 150 px wide or less, or too short for their width, come back unchanged. Example:
		// an 800 x 600 bitmap passes, and with a 200 px wide mark the scale is (800 / 8) / 200 =
		// 0.5, giving a 100 px mark.
		if (sourceBitmapWidth > 150F && heightUnitScale > 0.0555555556F) {
			Bitmap watermark = BitmapFactory.decodeResource(context.getResources(),
					R.mipmap.icon_djc_water_mark);
			Bitmap scaledWatermark = scaleBitmap(watermark,(sourceBitmapWidth/8)/watermark.getWidth());
			result = ImageWaterMarker.addMark(context,sourceBitmap, scaledWatermark, 2,path);
		}
		return result;
	}

	/**
	 * Scales both axes by sx with filtering, so the mark keeps its aspect ratio.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, float sx) {
		float sy = sx;
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix,true);
		return bitmap;
	}

}
