// Stand-in for the platform's Yzj (cloud hub) user model.
package kd.bos.yzj.model.user;

public class YzjUserModel {
    private String openId;
    private String name;
    private String phone;
    private String email;
    private String status;
    private String operMsg;

    public YzjUserModel copy() {
        YzjUserModel m = new YzjUserModel();
        m.openId = openId;
        m.name = name;
        m.phone = phone;
        m.email = email;
        m.status = status;
        m.operMsg = operMsg;
        return m;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // "1" active, "0" disabled
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // Message of the last operation on this user; blank when it went through.
    public String getOperMsg() {
        return operMsg;
    }

    public void setOperMsg(String operMsg) {
        this.operMsg = operMsg;
    }
}
