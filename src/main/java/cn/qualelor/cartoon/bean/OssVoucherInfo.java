/*
 * Holds a set of temporary OSS upload credentials: access key id, secret, security token and
 * expiration.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * OSS 上传凭证
 */
public class OssVoucherInfo implements Serializable {

    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    /**
     * The expiration is kept as a string and is not parsed or checked here.
     */
    private String expiration;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }
}
