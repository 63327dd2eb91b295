/*
 * Read-only result of casting tickets, holding a single user_ticket int that is 0 if absent.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 打榜结果
 */
public class UseTicketBean implements Serializable {

    private int user_ticket;

    public int getUser_ticket() {
        return user_ticket;
    }

}
