// Stand-in for Material's NavigationView: a drawer panel with header views on top and one
// clickable row per visible item of the menu named by the layout attribute "menu".
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final LinearLayout headerContainer;
    private final LinearLayout itemContainer;
    private final Menu menu;
    private OnNavigationItemSelectedListener listener;
    private ColorStateList itemIconTintList;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            setBackgroundColor(a.getColor(0, Color.WHITE));
            a.recycle();
        }
        setClickable(true);

        headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(headerContainer);
        column.addView(itemContainer);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Borrows a PopupMenu's menu, so items changed later show only after setItemIconTintList
        // redraws the rows; the library's menu refreshes its view on its own.
        menu = new PopupMenu(context, this).getMenu();
        int menuRes = menuResource(attrs);
        if (menuRes != 0)
            new MenuInflater(context).inflate(menuRes, menu);
        showItems();
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItemIconTintList(ColorStateList tint) {
        itemIconTintList = tint;
        showItems();
    }

    public View inflateHeaderView(int layoutRes) {
        View header = LayoutInflater.from(getContext()).inflate(layoutRes, headerContainer, false);
        headerContainer.addView(header);
        return header;
    }

    private static int menuResource(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Matches any attribute named menu in any namespace, rather than reading the
                // styled app:menu attribute.
                if ("menu".equals(attrs.getAttributeName(i)))
                    return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void showItems() {
        itemContainer.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            if (item.hasSubMenu()) {
                // A submenu's title becomes a row with no click listener or touch feedback.
                itemContainer.addView(newRow(item));
                Menu sub = item.getSubMenu();
                for (int k = 0; k < sub.size(); k++) {
                    if (sub.getItem(k).isVisible())
                        itemContainer.addView(clickableRow(sub.getItem(k)));
                }
            } else {
                itemContainer.addView(clickableRow(item));
            }
        }
    }

    private TextView clickableRow(final MenuItem item) {
        TextView row = newRow(item);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        row.setBackgroundResource(outValue.resourceId);
        row.setEnabled(item.isEnabled());
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onNavigationItemSelected(item);
            }
        });
        return row;
    }

    private TextView newRow(MenuItem item) {
        float density = getResources().getDisplayMetrics().density;
        TextView row = new TextView(getContext());
        row.setText(item.getTitle());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight((int) (48 * density));
        row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        row.setCompoundDrawablePadding((int) (32 * density));
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setTintList(itemIconTintList);
        }
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        return row;
    }
}
