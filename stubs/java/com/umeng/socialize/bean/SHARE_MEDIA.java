// Stand-in for the Umeng share SDK (com.umeng.socialize), an outside social service: the share
// platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}
