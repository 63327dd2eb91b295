package cn.qualelor.cartoon.request;

/**
 * 短信验证码用途（发送验证码时的 type 参数）
 */
public class SmsTypes {

	/** 手机号注册 */
	public static final int TYPE_REGIST = 1;

	/** 绑定/更换手机 */
	public static final int TYPE_BIND = 2;

	/** 找回密码 */
	public static final int FORGET_PWD = 3;
}
