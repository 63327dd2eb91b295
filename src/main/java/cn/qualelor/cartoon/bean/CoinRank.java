/*
 * Holds one contribution ranking response: an end value, the caller's own row in self, and the
 * ranked rows in rank.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 贡献榜 {end, self, rank:[]}
 */
public class CoinRank implements Serializable {

    public int end;
    public CoinRankData self;
    public List<CoinRankData> rank;
}
