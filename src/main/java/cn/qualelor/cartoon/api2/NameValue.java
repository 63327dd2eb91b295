/*
 * Mutable name and value string pair with no checks; both fields are null until set.
 */
package cn.qualelor.cartoon.api2;

public class NameValue {

    private String name;
    private String value;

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
