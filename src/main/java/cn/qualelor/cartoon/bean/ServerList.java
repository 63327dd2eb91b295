/*
 * Holds a single cdn string, read-only through its getter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作品图片所在的服务器
 */
public class ServerList implements Serializable {

    private String cdn;

    public String getCdn() {
        return cdn;
    }
}
