/*
 * Plain holder pairing a value and label with an image URL and date.
 */
package com.valretor.visi.model;

public class StringRecord {

    public String value;
    public String label;
    public String imageUrl;
    public String date;
}
