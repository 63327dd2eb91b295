/*
 * Event carrying the new login state; the class exposes no getter for it.
 */
package cn.qualelor.cartoon.event;

/**
 * 登录状态变化：true 登录，false 退出
 */
public class LoginEvent {

    private boolean login;

    public LoginEvent(boolean login) {
        this.login = login;
    }
}
