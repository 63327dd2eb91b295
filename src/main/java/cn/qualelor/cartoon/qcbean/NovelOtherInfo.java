package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 作者的其他作品 / 相似作品：more 为 1 时还有更多，end 为下一页的 start
 */
public class NovelOtherInfo implements Serializable {

    public int more;
    public int end;
    public List<NovelDetailInfo> data;
}
