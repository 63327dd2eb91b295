/*
 * A plain serializable holder for one share's title, description, landing url, thumbnail and
 * platform name.
 */
package cn.qualelor.cartoon.umeng;

import java.io.Serializable;

/**
 * 一次分享的内容；platform 为 SHARE_MEDIA 的名字（如 "WEIXIN"）
 */
public class ShareContent implements Serializable {

    public String title;
    public String description;
    public String url;
    public String thumb;
    public String platform;
}
