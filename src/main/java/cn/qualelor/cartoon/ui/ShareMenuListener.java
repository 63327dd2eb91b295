/*
 * Shows a short toast for a share that succeeds, fails or is cancelled on the old details page.
 */
package cn.qualelor.cartoon.ui;

import android.widget.Toast;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 旧漫画详情页分享面板的结果提示
 */
class ShareMenuListener implements UMShareListener {

	private final BookDetailsActivity activity;

	ShareMenuListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	/**
	 * No message when sharing starts; only the end states below show a toast.
	 */
	@Override
	public void onStart(SHARE_MEDIA platform) {
	}

	@Override
	public void onResult(SHARE_MEDIA platform) {
		Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(SHARE_MEDIA platform, Throwable t) {
		Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel(SHARE_MEDIA platform) {
		Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
	}
}
