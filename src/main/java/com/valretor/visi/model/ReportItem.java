/*
 * One report entry read from JSON; parseJson fills every field except disabled, which keeps its
 * default false or whatever a caller assigned, and the report holders choose colors from disabled
 * and userId.
 */
package com.valretor.visi.model;

import org.json.JSONObject;

public class ReportItem extends JsonModel {
    public int id;
    public String name;
    public String date;
    public String report;
    public String status;
    public int userId;
    public boolean disabled;


    public void parseJson(JSONObject jsonObject) {
        setId(readInt(jsonObject, "id"));
        name = readString(jsonObject, "nama");
        date = readString(jsonObject, "tanggal");
        report = readString(jsonObject, "laporan");
        status = readString(jsonObject, "status");
        userId = readInt(jsonObject, "userid");
    }

    public void setId(int id) {
        this.id = id;
    }

}
