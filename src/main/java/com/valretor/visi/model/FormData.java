/*
 * Plain mutable holder for one form field or contact entry; each constructor sets only the fields
 * it takes, leaving the other strings null and active false unless passed in.
 */
package com.valretor.visi.model;

public class FormData {

    public int id;
    public String code;
    public String label;
    public String value;
    public String name;
    public String email;
    public String address;
    public String hint;
    public String type;
    public String format;
    public String unit;
    public String group;
    public String placeholder;
    public boolean active;

    public FormData(){
    }

    public FormData(String name, String email, String address, boolean active){
        this.name = name;
        this.email = email;
        this.address = address;
        this.active = active;
    }

    public FormData(boolean active){
        this.active = active;
    }
}
