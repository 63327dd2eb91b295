/*
 * Holds one contribution ranking row: the user's id, nickname, avatar, current title, contribution
 * amount and rank id, all as public fields.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 贡献榜的一行
 */
public class CoinRankData implements Serializable {

    public int userid;
    public String nickname;
    public String head;
    public String cur_title;
    public int contribute;
    public int rank_id;
}
