package com.valretor.visi.model;

import org.json.JSONArray;

/**
 * Plain holder; items keeps a raw JSONArray rather than parsed models.
 */
public class ListRecord {
    public String title;
    public int total;
    public int count;
    public JSONArray items;
    public String subtitle;
    public String description;
}
