// Stand-in for the Umeng share SDK (com.umeng.socialize), an outside social service: the callback
// a share reports to. onStart has a default body, since older callers do not implement it.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

	default void onStart(SHARE_MEDIA platform) {
	}

	void onResult(SHARE_MEDIA platform);

	void onError(SHARE_MEDIA platform, Throwable t);

	void onCancel(SHARE_MEDIA platform);
}
