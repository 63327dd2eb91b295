/*
 * Holds one selectable query option as an int type plus a name and value string. The setters store
 * whatever they are given, and unset fields read as 0 or null.
 */
package cn.qualelor.cartoon.api2;

/**
 * 选项查询项
 */
public class OptionItem {

    /**
     * The type is a free int with no fixed set of allowed values in this class.
     */
    private int type;
    private String name;
    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
