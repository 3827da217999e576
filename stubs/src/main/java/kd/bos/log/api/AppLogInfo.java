// Stand-in for the platform's application log record.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private String bizObjID;
    private String bizAppID;
    private String opName;
    private String opDescription;
    private Long userID;
    private Date opTime;

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return bizAppID + "/" + bizObjID + " " + opName + ": " + opDescription + " (user " + userID + ")";
    }
}
