/*
 * Top-level exposure report that groups per-section SMInfos records under one user, device and
 * channel, with every field filled through a setter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一次曝光上报: 用户、设备、频道和各栏目的曝光记录
 */
public class SMShowInfos implements Serializable {

    private String ui;
    private String ui_id;
    private int userid;
    private String channel;
    private String deviceId;
    /**
     * Holds the list reference passed to setInfos, not a copy, so entries added to that list
     * afterwards are included.
     */
    private ArrayList<SMInfos> infos;

    public void setUi(String ui) {
        this.ui = ui;
    }

    public void setUi_id(String ui_id) {
        this.ui_id = ui_id;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setInfos(ArrayList<SMInfos> infos) {
        this.infos = infos;
    }
}
