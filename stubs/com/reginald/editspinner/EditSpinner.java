/* Stand-in for reginald's EditSpinner: an EditText that, when clicked, drops down its adapter's
 * suggestions in a ListPopupWindow; picking one puts it in the text and tells the item listener. */
package com.reginald.editspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

public class EditSpinner extends EditText {

    private ListAdapter adapter;
    private ListPopupWindow popup;
    private AdapterView.OnItemClickListener itemClickListener;

    public EditSpinner(Context context) {
        super(context);
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (popup != null) popup.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean performClick() {
        showDropDown();
        return super.performClick();
    }

    public void showDropDown() {
        if (adapter == null) return;
        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setText(String.valueOf(adapter.getItem(position)));
                    popup.dismiss();
                    if (itemClickListener != null) itemClickListener.onItemClick(parent, view, position, id);
                }
            });
        }
        popup.show();
    }
}
