/*
 * Wraps the list of recommended comics shown when the collection is empty, exposed through a
 * single getter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 收藏为空时的漫画推荐 {data:[作品]}
 */
public class CollRecomInfo implements Serializable {

    private List<RecomBook> data;

    public List<RecomBook> getData() {
        return data;
    }
}
