/*
 * Parsed voucher: parseJson fills id, code, expiry and nominal through JsonModel's readers, which
 * give 0 or an empty string when a key is absent.
 */
package com.valretor.visi.model;

import org.json.JSONObject;

public class Voucher extends JsonModel {

    public int id;
    public String code;
    public int nominal;
    public String expiry;

    public void parseJson(JSONObject jsonObject)  {
        setId(readInt(jsonObject, "id"));
        code = readString(jsonObject, "kode");
        expiry = readString(jsonObject, "expired");
        nominal = readInt(jsonObject, "nominal");
        readString(jsonObject, "keterangan");
    }

    public void setId(int id) {
        this.id = id;
    }
}
