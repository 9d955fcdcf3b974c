/*
 * Shows one kind of price table chosen by the "section" argument: getharga, gethargadata,
 * gethargappob or getprofit. onCreateView reads the argument, inflates the layout that belongs to
 * that section, sets up its RecyclerView, and then calls loadData. loadData sends the section name
 * to VisiUtils.requestApi and, when the reply's "ok" equals "1", fills the table on the UI thread.
 * The two plain sections fill the table directly. gethargappob and getprofit first fill a spinner
 * of product groups, and each selection rebuilds the table from that reply's "data" rows. Every
 * table starts with a header row, and row taps do nothing.
 */
package com.valretor.visi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.valretor.visi.R;
import com.valretor.visi.adapter.SingleActionAdapter;
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceListFragment extends Fragment {
    /**
     * Request name and layout selector. It is set only from the arguments, so instances should
     * come from newInstance.
     */
    public String section;
    PriceListFragment host;
    RecyclerView recyclerView;
    View rootView;

    /**
     * Stores the section in the arguments bundle, which onCreateView reads back through
     * readArguments.
     */
    public static PriceListFragment newInstance(String section) {
        Bundle bundle = new Bundle();
        bundle.putString("section", section);
        PriceListFragment fragment = new PriceListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Null arguments leave section null, and the string switch in onCreateView then throws a
     * NullPointerException.
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            this.section = args.getString("section");
        }
    }

    /**
     * Depends on rootView and recyclerView already being set, since the callback writes into both.
     */
    void loadData() {
        VisiUtils.requestApi(this.host.getActivity(), this.section, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject jSONObject) {
                // A request error is dropped, and the inflated layout stays without rows. So is a
                // reply that comes after the fragment has left its activity.
                if (PriceListFragment.this.host.getActivity() == null) return;
                if (e == null) {
                    try {
                        // A reply without "ok", or a section whose expected arrays are missing,
                        // throws here and is swallowed by the empty catch below.
                        String okval = jSONObject.getString("ok");
                        if (PriceListFragment.this.section.equals("gethargappob")) {
                            final JSONArray pricelist = jSONObject.getJSONArray("data");
                            final JSONArray products = jSONObject.getJSONArray("produk");
                            // Both arrays are read before this check, so a reply lacking them
                            // fails even when "ok" is not "1".
                            if (!okval.equals("1")) {
                                return;
                            }
                            // The work is posted to the UI thread because setupProductSpinner
                            // changes views.
                            PriceListFragment.this.host.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    PriceListFragment.this.setupProductSpinner(products, pricelist);
                                }
                            });
                        } else if (PriceListFragment.this.section.equals("getprofit")) {
                            final JSONArray pricelist2 = jSONObject.getJSONArray("data");
                            final JSONArray products2 = jSONObject.getJSONArray("produk");
                            if (!okval.equals("1")) {
                                return;
                            }
                            PriceListFragment.this.host.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    PriceListFragment.this.setupProfitSpinner(products2, pricelist2);
                                }
                            });
                        } else {
                            final JSONArray data = jSONObject.getJSONArray("data");
                            // Covers gethargadata and every other section, including getharga;
                            // only gethargadata takes the list without the nominal.
                            if (okval.equals("1")) {
                                PriceListFragment.this.host.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (PriceListFragment.this.section.equals("gethargadata")) {
                                            PriceListFragment.this.showHargaDataList(data);
                                        } else {
                                            PriceListFragment.this.showSellBuyList(data);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e2) {
                    }
                }
            }
        });
    }

    /**
     * Builds a header plus one row per entry: label "produk (nominal)", sell column "-", buy
     * column "harga". For example, produk "A", nominal "10", harga "11" becomes "A (10)", "-",
     * "11". A parse error keeps the rows read before it.
     */
    void showSellBuyList(JSONArray rows) {
        List<FormData> itemList = new ArrayList<>();
        // The final true marks this row as the header, while the data rows pass false.
        itemList.add(new FormData("Produk", "Harga Jual", "Harga Beli", true));
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                itemList.add(new FormData(row.getString("produk") + " (" + row.getString("nominal") + ")", "-", row.getString("harga"), false));
            }
        } catch (JSONException e) {
        }
        SingleActionAdapter adapter = new SingleActionAdapter(itemList);
        adapter.setClickListener(new SingleActionAdapter.ClickListener() {

            @Override
            public void onItemClick(View view, FormData data, int position) {
            }
        });
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Same as showSellBuyList except that the label is "produk" alone, without the nominal.
     */
    void showHargaDataList(JSONArray rows) {
        List<FormData> itemList = new ArrayList<>();
        itemList.add(new FormData("Produk", "Harga Jual", "Harga Beli", true));
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                itemList.add(new FormData(row.getString("produk"), "-", row.getString("harga"), false));
            }
        } catch (JSONException e) {
        }
        SingleActionAdapter adapter = new SingleActionAdapter(itemList);
        adapter.setClickListener(new SingleActionAdapter.ClickListener() {

            @Override
            public void onItemClick(View view, FormData data, int position) {
            }
        });
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * products holds [code, name] pairs. They are split into two index-aligned lists, so a spinner
     * position maps straight to a product code.
     */
    void setupProductSpinner(final JSONArray products, final JSONArray pricelist) {
        final List<String> prodCodes = new ArrayList<>();
        List<String> prodNames = new ArrayList<>();
        int i = 0;
        try {
            while (i < products.length()) {
                JSONArray item = products.getJSONArray(i);
                String prodCode = item.getString(0);
                // The code is read before the name is added and added after it, so an entry that
                // fails on either field adds to neither list and the lists stay aligned.
                prodNames.add(item.getString(1));
                prodCodes.add(prodCode);
                i++;
            }
        } catch (JSONException e) {
        }
        AppCompatSpinner spinner = (AppCompatSpinner) this.rootView.findViewById(R.id.spinner_product_ppob);
        // The spinner container is made visible only once product data has arrived.
        this.rootView.findViewById(R.id.spinnerContainer).setVisibility(View.VISIBLE);
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(this.host.getActivity(), android.R.layout.simple_spinner_dropdown_item, prodNames);
        // The table is built only in this listener, so the list always reflects the current
        // spinner selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String prodcode = prodCodes.get(position);
                List<FormData> itemList = new ArrayList<>();
                itemList.add(new FormData("Produk", "Harga Jual", "Harga Beli", true));
                try {
                    for (int i = 0; i < pricelist.length(); i++) {
                        JSONObject row = pricelist.getJSONObject(i);
                        String rowName = row.getString("produk");
                        // Only rows whose "kode" equals the selected product code are shown, in
                        // the order they appear in pricelist.
                        if (row.getString("kode").equals(prodcode)) {
                            String sellPrice = row.getString("hargajual");
                            String buyPrice = row.getString("hargabeli");
                            // Equal prices collapse the sell column to "-". For example, 5000/5000
                            // shows "-" and "5000", while 5500/5000 shows both values.
                            if (sellPrice.equals(buyPrice)) {
                                sellPrice = "-";
                            }
                            itemList.add(new FormData(rowName, sellPrice, buyPrice, false));
                        }
                    }
                } catch (JSONException e) {
                    // The rows matched before the error are still shown under the header.
                    Toast.makeText(PriceListFragment.this.host.getContext(), "Cannot load data", Toast.LENGTH_SHORT).show();
                }
                SingleActionAdapter adapter = new SingleActionAdapter(itemList);
                adapter.setClickListener(new SingleActionAdapter.ClickListener() {

                    @Override
                    public void onItemClick(View view, FormData data, int position) {
                    }
                });
                PriceListFragment.this.recyclerView.setAdapter(adapter);
            }
        });
        spinner.setAdapter(itemsAdapter);
    }

    /**
     * Works like setupProductSpinner, but rows are matched on "jenis" and the columns are Profit
     * and Admin.
     */
    void setupProfitSpinner(final JSONArray products, final JSONArray pricelist) {
        final List<String> prodCodes = new ArrayList<>();
        List<String> prodNames = new ArrayList<>();
        int i = 0;
        try {
            while (i < products.length()) {
                JSONArray item = products.getJSONArray(i);
                String prodCode = item.getString(0);
                prodNames.add(item.getString(1));
                prodCodes.add(prodCode);
                i++;
            }
        } catch (JSONException e) {
        }
        AppCompatSpinner spinner = (AppCompatSpinner) this.rootView.findViewById(R.id.spinner_profit);
        this.rootView.findViewById(R.id.spinnerContainer).setVisibility(View.VISIBLE);
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(this.host.getActivity(), android.R.layout.simple_spinner_dropdown_item, prodNames);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String prodtype = prodCodes.get(position);
                List<FormData> itemList = new ArrayList<>();
                itemList.add(new FormData("Produk", "Profit", "Admin", true));
                try {
                    for (int i = 0; i < pricelist.length(); i++) {
                        JSONObject row = pricelist.getJSONObject(i);
                        String rowName = row.getString("produk");
                        if (row.getString("jenis").equals(prodtype)) {
                            String adminVal = row.getString("admin");
                            String profitVal = row.getString("profit");
                            // Profit goes in the second column and admin in the third, matching
                            // the header above.
                            itemList.add(new FormData(rowName, profitVal, adminVal, false));
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(PriceListFragment.this.host.getContext(), "Cannot load data", Toast.LENGTH_SHORT).show();
                }
                SingleActionAdapter adapter = new SingleActionAdapter(itemList);
                adapter.setClickListener(new SingleActionAdapter.ClickListener() {

                    @Override
                    public void onItemClick(View v, FormData data, int position) {
                    }
                });
                PriceListFragment.this.recyclerView.setAdapter(adapter);
            }
        });
        spinner.setAdapter(itemsAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments(getArguments());
        // 65535 is the largest char value and matches none of the cases. An unknown section
        // therefore inflates nothing, and rootView and recyclerView stay null.
        char c = 65535;
        switch (this.section) {
            case "gethargappob":
                c = 2;
                break;
            case "gethargadata":
                c = 1;
                break;
            case "getprofit":
                c = 3;
                break;
            case "getharga":
                c = 0;
                break;
        }
        // 0 getharga, 1 gethargadata, 2 gethargappob, 3 getprofit; each uses its own layout and
        // RecyclerView id.
        if (c == 0) {
            this.rootView = inflater.inflate(R.layout.fragment_ppob_pricelist, container, false);
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.pricelist_ppob_items);
        } else if (c == 1) {
            this.rootView = inflater.inflate(R.layout.fragment_pulsa_pricelist, container, false);
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.pricelist_pulsa_items);
        } else if (c == 2) {
            this.rootView = inflater.inflate(R.layout.fragment_ppob_pricelist_detail, container, false);
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.pricelist_ppob_detail_items);
        } else if (c == 3) {
            this.rootView = inflater.inflate(R.layout.fragment_profit_pricelist, container, false);
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.pricelist_profit_items);
        }
        // Skipped when no layout matched the section.
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            this.recyclerView.setHasFixedSize(true);
        }
        // Called last so that the callback finds the views already in place.
        loadData();
        return this.rootView;
    }
}
