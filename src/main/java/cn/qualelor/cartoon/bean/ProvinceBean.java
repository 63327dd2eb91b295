/*
 * One selectable wheel entry; the wheel text comes from toString, which returns the stored name.
 */
package cn.qualelor.cartoon.bean;

/**
 * 选项滚轮的一项(编号、名字、说明、附加信息); 滚轮上显示它的名字
 */
public class ProvinceBean {
    private String name;

    public ProvinceBean(int id, String name, String description, String others) {
        this.name = name;
    }

    /**
     * Changes the text shown for this entry without building a new instance.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // A null name makes this return null, so give the entry a name before the wheel renders
        // it.
        return name;
    }
}
