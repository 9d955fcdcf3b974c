/*
 * Callback through which list holders report a tapped row's model, view and type.
 */
package com.valretor.visi.utils;

import android.view.View;

import com.valretor.visi.model.JsonModel;

public interface ItemClickListener {
    void onItemClick(JsonModel item, View v, int type);

}
