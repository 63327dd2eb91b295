/*
 * Wraps one country or region entry together with the letter of the group it is listed under.
 */
package cn.qualelor.cartoon.bean;

/**
 * 区号列表的一项：国家/地区与所属字母分组
 */
public class MyMemberInfo {

    public ZpChineseCountryBead userInfo;
    /**
     * Null until setLetter is called; the constructor sets only userInfo.
     */
    private String letter;

    public MyMemberInfo(ZpChineseCountryBead userInfo) {
        this.userInfo = userInfo;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }
}
