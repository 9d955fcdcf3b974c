/*
 * Fills the home screen's menu container with a bold heading and a four-column icon grid for each
 * qualifying section of VisiUtils.productMenus, and wires a button that opens DepositActivity.
 * onCreate stores the fragment in host, then onCreateView inflates rootView before calling
 * showMenuGrid, which needs both of them. Tapping a grid item either shows an "Under development"
 * message or opens a PaymentDialog built from that item's label and product. Every record placed
 * in a grid is also appended to the shared VisiUtils.items list.
 */
package com.valretor.visi.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.activity.DepositActivity;
import com.valretor.visi.adapter.ImageTitleAdapter;
import com.valretor.visi.dialog.PaymentDialog;
import com.valretor.visi.model.ListRecord;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the home menu grids from VisiUtils.productMenus.
 */
public class HomeFragment extends Fragment {
    /**
     * Self-reference set in onCreate; every activity lookup and the listeners below go through it,
     * so it must be set before onCreateView runs.
     */
    HomeFragment host;
    /**
     * Assigned in onCreateView before showMenuGrid runs, because showMenuGrid finds menu_viewgroup
     * inside it.
     */
    View rootView;

    /**
     * Does nothing when host.getActivity() is null. Each section whose type is not "transaksi" and whose
     * items list is non-empty gets a bold title and a 4-column grid. An empty section adds
     * neither.
     */
    private void showMenuGrid(JSONArray menuList) {
        if (this.host.getActivity() == null) {
            return;
        }
        LinearLayout l = (LinearLayout) this.rootView.findViewById(R.id.menu_viewgroup);
        // Title margins are 30 px left and 20 px top.
        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsText.setMargins(15 * 2, 10 * 2, 0, 0);
        // One params object is shared by every grid. The -10 top margin pulls each grid 10 px up
        // toward its heading, and the bottom margin leaves 20 px before the next section.
        ViewGroup.MarginLayoutParams paramsIntens = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsIntens.setMargins(0, -10, 0, 10 * 2);
        // Gathers the records from all sections shown in this pass, so they can be added to
        // VisiUtils.items in one step at the end.
        List<ListRecord> allMenus = new ArrayList<>();
        // A single listener instance serves every grid. It sees only the tapped record, not the
        // section it came from.
        ImageTitleAdapter.ClickListener normalClickListener = new ImageTitleAdapter.ClickListener() {

            @Override
            public void onItemClick(View view, ListRecord record, int position) {
                // An available of 0 shows a message instead of the payment dialog.
                if (record.available == 0) {
                    VisiUtils.showOkDialog(HomeFragment.this.host.getActivity(), "Under development");
                    return;
                }
                // The dialog receives the item's "label" as subtitle and its "produk" value as
                // description.
                PaymentDialog dialog = new PaymentDialog(HomeFragment.this.host.getActivity(), record.subtitle, record.description);
                if (dialog.getWindow() != null) {
                    // Clears the default window background so only the dialog's own layout is
                    // drawn.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.show();
            }
        };
        for (int i = 0; i < menuList.length(); i++) {
            // A fresh list for each section, so each grid's adapter holds only that section's
            // items.
            List<ListRecord> menuItems = new ArrayList<>();
            try {
                JSONObject menu = menuList.getJSONObject(i);
                if (!menu.getString("type").equals("transaksi")) {
                    String menuName = menu.getString("view");
                    // The heading view is built before the item count is known and is discarded
                    // when the section has no items.
                    TextView text = new TextView(this.host.getActivity());
                    text.setLayoutParams(paramsText);
                    text.setTypeface(text.getTypeface(), Typeface.BOLD);
                    text.setTextSize(20.0f);
                    text.setText(menuName);
                    JSONArray items = menu.getJSONArray("items");
                    if (items.length() != 0) {
                        l.addView(text);
                        // Any missing key in an item throws before the grid is added. The heading
                        // is then already on screen with no grid below it, and earlier items of
                        // that section are already in allMenus.
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.getJSONObject(j);
                            ListRecord record = new ListRecord();
                            record.iconUrl = item.getString("icon");
                            record.subtitle = item.getString("label");
                            item.getString("deskripsi");
                            record.description = item.getString("produk");
                            record.available = item.getInt("available");
                            record.forms = item.getJSONArray("forms");
                            menuItems.add(record);
                            allMenus.add(record);
                        }
                        ImageTitleAdapter adapter = new ImageTitleAdapter(menuItems);
                        adapter.setClickListener(normalClickListener);
                        RecyclerView recycler = new RecyclerView(this.host.getActivity());
                        recycler.setLayoutParams(paramsIntens);
                        recycler.setPadding(0, 0, 0, 0);
                        // Four columns per row; for example, 6 items lay out as one row of 4 and a
                        // second row of 2.
                        recycler.setLayoutManager(new GridLayoutManager(this.host.getActivity(), 4));
                        recycler.setHasFixedSize(true);
                        // The grid does not start nested scrolling of its own and is sized to its
                        // content by the WRAP_CONTENT height.
                        recycler.setNestedScrollingEnabled(false);
                        recycler.setAdapter(adapter);
                        l.addView(recycler);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Appends rather than replaces, so every call adds this pass's records to whatever the
        // list already holds.
        VisiUtils.items.addAll(allMenus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_home, container, false);
        Button deposit = (Button) this.rootView.findViewById(R.id.btndeposit);
        deposit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.host.getContext(), DepositActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });
        // Places the deposit icon to the left of the button text, at the drawable's own size.
        deposit.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_deposit), null, null, null);
        // Rebuilt on every view creation. Grids are added to the freshly inflated layout, so they
        // do not pile up in the same container.
        showMenuGrid(VisiUtils.productMenus);
        return this.rootView;
    }
}
