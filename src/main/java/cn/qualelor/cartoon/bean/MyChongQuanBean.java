/*
 * Describes one joined circle on the circle home page: its id, name, avatar and an up_num count.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 我加入的圈子(圈子首页)
 */
public class MyChongQuanBean implements Serializable {

    private int cid;
    private String name;
    private String head;
    private String up_num;

    public int getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getHead() {
        return head;
    }

    public String getUp_num() {
        return up_num;
    }

    /**
     * up_num is the only field with a setter, so it is the one value the client can change in
     * place after loading.
     */
    public void setUp_num(String up_num) {
        this.up_num = up_num;
    }

}
