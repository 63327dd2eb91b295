/*
 * Carries a QQ user's nickname and avatar URL (figureurl) as read-only values with no setters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * QQ平台用户信息
 */
public class QQPlatformBean implements Serializable {

    private String nickname;
    private String figureurl;

    public String getNickname() {
        return nickname;
    }

    public String getFigureurl() {
        return figureurl;
    }
}
