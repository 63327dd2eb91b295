/*
 * Holds the user id, name, login identifier and version, all as strings, that are passed to a web
 * page. There are no getters, so the values are read by serialising the fields.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 传给网页的用户信息
 */
public class MyWebViewBead implements Serializable {

    private String userid;
    private String username;
    private String login_ident;
    private String version;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLogin_ident(String login_ident) {
        this.login_ident = login_ident;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
