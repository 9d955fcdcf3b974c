package com.valretor.visi.model;

import org.json.JSONArray;

/**
 * Plain holder; forms keeps a raw JSONArray rather than parsed models.
 */
public class ListRecord {
    public String iconUrl;
    public int available;
    public int count;
    public JSONArray forms;
    public String subtitle;
    public String description;
}
