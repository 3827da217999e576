/*
 * One member's fields for the cloud platform sync as a plain bean; fastjson reads the getters, so
 * each JSON key is the getter name without "get" and with a lowercase first letter, such as
 * erp_account and is_remove_network.
 */
package kd.bos.sec.user.task;

/**
 * One member sent to the cloud platform by UserSynToYptTask, serialized with fastjson.
 */
public class CloudUserDTO {

    private String name;

    private String email;

    private String phone;

    /**
     * The underscore names are the JSON keys the platform receives, so renaming a getter renames
     * the key.
     */
    private String erp_account;

    /** yyyy-MM-dd */
    private String birthday;

    private String mid;

    private String idno;

    /**
     * The four int fields are primitives, so an unset one is still sent, as 0, while an unset
     * String is left out by fastjson's default output.
     */
    private int gender;

    private int is_delete;

    private int status;

    private int is_remove_network;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getErp_account() {
        return erp_account;
    }

    public void setErp_account(String erp_account) {
        this.erp_account = erp_account;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_remove_network() {
        return is_remove_network;
    }

    public void setIs_remove_network(int is_remove_network) {
        this.is_remove_network = is_remove_network;
    }
}
