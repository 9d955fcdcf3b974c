/*
 * Parsed form of one device login record: parseJson copies each JSON key into a field through
 * JsonModel's readers, so absent keys leave strings empty and ints 0, and DeviceViewHolder later
 * reads these fields.
 */
package com.valretor.visi.model;

import org.json.JSONObject;

public class DeviceLogin extends JsonModel {
    public int id;
    public String deviceName;
    public String ipAddress;
    public String loginTime;
    public String logoutTime;
    public String status;
    public String remark;
    public String lastAccess;
    public int logout;

    public void parseJson(JSONObject jsonObject) {
        setId(readInt(jsonObject, "id"));
        deviceName = readString(jsonObject, "devname");
        ipAddress = readString(jsonObject, "ipaddress");
        loginTime = readString(jsonObject, "logintime");
        logoutTime = readString(jsonObject, "logouttime");
        status = readString(jsonObject, "status");
        remark = readString(jsonObject, "ket");
        lastAccess = readString(jsonObject, "lastaccess");
        // islogout is kept as an int flag; a missing or non-integer value reads as 0.
        logout = readInt(jsonObject, "islogout");
    }

    public void setId(int id) {
        this.id = id;
    }
}
