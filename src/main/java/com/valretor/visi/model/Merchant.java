/*
 * Parsed merchant record: parseJson maps each JSON key to a field through JsonModel's readers,
 * which give 0 or an empty string for absent keys, and MerchantViewHolder formats these fields and
 * appends imagePath to its image host.
 */
package com.valretor.visi.model;

import org.json.JSONObject;

public class Merchant extends JsonModel {
    public String name;
    public String imagePath;
    public String partnerId;
    public String phone;
    public int balance;
    public int transactionCount;

    public void parseJson(JSONObject jsonObject) {
        setId(readInt(jsonObject, "id"));
        name = readString(jsonObject, "nama");
        partnerId = readString(jsonObject, "idmitra");
        phone = readString(jsonObject, "msisdn");
        balance = readInt(jsonObject, "saldo");
        transactionCount = readInt(jsonObject, "trans");
        imagePath = readString(jsonObject, "imgpath");
    }

    // The id is not stored for merchants.
    public void setId(int id) {

    }
}
