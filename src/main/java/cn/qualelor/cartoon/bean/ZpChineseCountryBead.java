/*
 * Mutable country entry. Name and phone code can be both set and read. countryCode has a setter
 * but no getter, so it is write-only through this class.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 国家/地区与电话区号
 */
public class ZpChineseCountryBead implements Serializable {

    private String countryName;
    private String countryCode;
    private String phoneCode;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }
}
