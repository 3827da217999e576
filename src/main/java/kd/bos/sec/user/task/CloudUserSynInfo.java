/*
 * Carries the client credentials and product instance code fixed at construction, plus the member
 * data set afterwards as a JSON array string.
 */
package kd.bos.sec.user.task;

/**
 * Request parameters of the cloud platform's member sync call, serialized with fastjson.
 */
public class CloudUserSynInfo {

    private String clientId;

    private String clientSecret;

    private String prodInstCode;

    /** 同步的用户数据（JSON 数组） */
    private String data;

    /**
     * Only data has a setter, so data can be replaced while the credentials stay fixed.
     */
    public CloudUserSynInfo(String clientId, String clientSecret, String prodInstCode) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.prodInstCode = prodInstCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getProdInstCode() {
        return prodInstCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
