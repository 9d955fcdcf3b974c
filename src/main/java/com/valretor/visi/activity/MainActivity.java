/*
 * Runs the app's main screen: it fills the drawer header and balance from saved preferences, then
 * loads the catalog and settings from the "getdata" API, and only builds the three tab pages once
 * that call succeeds. onCreate follows a fixed order: the toolbar comes before the drawer, because
 * the drawer toggle binds to it, and the progress dialog is built before loadData shows it. The
 * parsed catalog arrays go into static VisiUtils fields, where other screens read them. A local
 * broadcast receiver for the "doCmd" action lets other code trigger logout, a balance refresh, a
 * header refresh, a contact reload or a transfer follow-up. The receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.valretor.visi.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.valretor.visi.R;
import com.valretor.visi.fragment.HomeFragment;
import com.valretor.visi.fragment.MenuFragment;
import com.valretor.visi.fragment.NewsFragment;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // variables
    MenuFragment transaksiFragment;
    /**
     * The three page fragments stay null until loadData succeeds and setupViewPager creates them,
     * so the showtransfer command checks transaksiFragment for null before using it.
     */
    NewsFragment infoFragment;
    HomeFragment ppobFragment;
    /**
     * Assigned only inside loadData's UI-thread runnable. onBackPressed treats a null tabLayout as
     * a sign that the data never loaded.
     */
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Set to this as the first step of onCreate, so every anonymous callback below uses it as its
     * Context and host activity.
     */
    MainActivity activity;

    // components
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * A single non-cancelable dialog, built in onCreate and shared by loadData and logout. Each of
     * them shows it before its request and dismisses it first thing in the callback.
     */
    private MaterialDialog progressDialog;

    // methods

    private void logout() {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        String devid = VisiUtils.getAndroidId(activity);
        params.put("devid", devid);
        VisiUtils.enqueueApiRequest(activity, "logout", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {
                progressDialog.dismiss();
                if (null != e) {
                    String msg = e.getMessage();
                    // Some exceptions carry no message, so a fixed text stands in to keep the
                    // dialog from showing "null".
                    if (null == msg)
                        msg = "Connection failure";
                    VisiUtils.showMessageDialog(activity, "Error connecting: " + msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface i, int arg) {
                            finish();
                        }
                    });
                } else {
                    // Clearing imageurl makes the next updateHeader fall back to the per-user
                    // image address. finishAffinity then closes this activity and the activities
                    // below it in the task that share its affinity.
                    VisiUtils.savePref(activity, "imageurl", "");
                    VisiUtils.savePref(activity, "token", "");
                    ActivityCompat.finishAffinity(activity);
                }
            }
        });
    }

    /**
     * Needs toolbar to be assigned already by setupToolbar, because the drawer toggle is built
     * around it.
     */
    private void setupDrawer() {
        NavigationView navigationView = findViewById(R.id.shitstuff);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toggle's indicator to whether the drawer is open now. Without this call it
        // may show the wrong state at startup.
        mDrawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleMenuItem(menuItem);
                // Returning true marks the tapped item as handled and selected in the navigation
                // view.
                return true;
            }
        });

        // A null tint list keeps each menu icon's own colors instead of the default single-color
        // tint.
        navigationView.setItemIconTintList(null);

        // The action bar is hidden in setupToolbar, so this separate view is the visible control
        // that opens and closes the drawer.
        findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The header is inflated at runtime, so its views are looked up inside it, and the name
        // view is null-checked before use.
        View header = navigationView.inflateHeaderView(R.layout.menu_header);
        TextView txNama = header.findViewById(R.id.nama);
        if (null != txNama) {
            txNama.setText(String.format(Locale.ENGLISH, "%s", VisiUtils.getPref(activity, "nama")));
            txNama.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            // Tapping the user's name opens the profile screen. The image and balance label clicks
            // in onCreate are forwarded here.
            txNama.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ActivityProfile.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The action bar is configured and then hidden. The toolbar stays the anchor for the drawer
     * toggle and the status-bar color.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorStatusBar));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.hide();
        }
        VisiUtils.setStatusBarColor(this, R.color.colorStatusBar);
    }

    /**
     * Sends the saved FCM token and the device id to "getdata". Three kinds of failure each end in
     * a dialog whose OK finishes the activity: a transport error, an "ok" value other than "1"
     * (shown with "errmsg"), or a JSONException from a missing or mistyped key.
     */
    private void loadData() {
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        String fcmtoken = VisiUtils.getPref(activity, "fcmtoken");
        params.put("fcmtoken", fcmtoken);
        String devid = VisiUtils.getAndroidId(activity);
        params.put("devid", devid);
        VisiUtils.enqueueApiRequest(activity, "getdata", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {
                progressDialog.dismiss();
                if (null != e) {
                    String msg = e.getMessage();
                    if (null == msg)
                        msg = "Connection failure";
                    VisiUtils.showMessageDialog(activity, "Error connecting: " + msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface i, int arg) {
                                    finish();
                                }
                            });
                    return;
                }

                try {
                    // Compared as text. Android's JSONObject.getString turns a numeric 1 into "1",
                    // so both forms pass.
                    if (!response.getString("ok").equals("1")) {
                        String errmsg = response.getString("errmsg");
                        VisiUtils.showMessageDialog(activity, "Error connecting: " + errmsg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface i, int arg) {
                                        finish();
                                    }
                                });
                        return;
                    }
                    // The static fields are replaced one after another. If, for example, "bank" is
                    // missing, productMenus through emoneyArray are already overwritten when the
                    // JSONException path runs, and the later fields keep their old values.
                    VisiUtils.productMenus = response.getJSONArray("produk");
                    VisiUtils.billers = response.getJSONObject("item");
                    VisiUtils.subProductList = response.getJSONArray("denom");
                    VisiUtils.dataPackageList = response.getJSONArray("data");
                    VisiUtils.emoneyArray = response.getJSONArray("emoney");
                    VisiUtils.bankAccounts = response.getJSONArray("bank");
                    VisiUtils.newsArray = response.getJSONArray("news");
                    VisiUtils.savedContacts = response.getJSONArray("contact");
                    VisiUtils.contactTypes = response.getJSONArray("contacttype");
                    JSONObject config = response.getJSONObject("config");
                    VisiUtils.savePref(activity, "cfgalamat", config.getString("alamat"));
                    VisiUtils.savePref(activity, "cfgphone", config.getString("phone"));
                    VisiUtils.savePref(activity, "cfgemail", config.getString("email"));
                    // The transaction limits are saved as the raw strings from config, so whoever
                    // reads them has to parse them.
                    VisiUtils.savePref(activity, "mintrx", config.getString("mintrx"));
                    VisiUtils.savePref(activity, "maxtrx", config.getString("maxtrx"));
                    // getInt accepts a number or a numeric string. Anything else throws and takes
                    // the "Error loading data" path before any tab is built.
                    final int appVersion = config.getInt("appversion");
                    // The view work is posted with runOnUiThread, so it runs on the UI thread
                    // whichever thread delivers the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the footer and reveals the tab strip. The tabs stay hidden if
                            // loading fails.
                            findViewById(R.id.footer).setVisibility(View.GONE);
                            tabLayout = findViewById(R.id.tabs);
                            tabLayout.setVisibility(View.VISIBLE);
                            viewPager = findViewById(R.id.viewpager);
                            setupViewPager(viewPager);
                            // This runs after setupViewPager has set the adapter, so the tabs take
                            // their labels from MainPagerAdapter.getPageTitle: PPOB, Transaksi,
                            // Informasi.
                            tabLayout.setupWithViewPager(viewPager);

                            Intent intent = getIntent();
                            // Only the presence of "openBC" matters, never its value. When it is
                            // present, the "judul" and "detail" extras are shown in place of the
                            // update prompt.
                            String openBC = null != intent ? intent.getStringExtra("openBC") : null;
                            if (null != openBC) {
                                String judul = intent.getStringExtra("judul");
                                String detail = intent.getStringExtra("detail");
                                VisiUtils.showTitledDialog(activity, judul, detail);
                            } else {
                                // offer an update when the server reports a newer version
                                if (appVersion > 28)
                                    VisiUtils.showYesNoDialog(activity, String.format(Locale.ENGLISH,
                                            "Update aplikasi VISI ke versi %d di PlayStore", appVersion),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    openPlayStore();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                // The "no" choice only closes the dialog, and the
                                                // prompt returns on the next successful load.
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            });
                            }
                        }
                    });
                } catch (JSONException e1) {
                    // e1's message names the key or value that failed, which tells a maintainer
                    // which part of the getdata response broke.
                    VisiUtils.showMessageDialog(activity, "Error loading data: " + e1.getMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface i, int arg) {
                                    finish();
                                }
                            });
                }
            }
        });
    }

    /**
     * Closes the drawer first, then maps the item id to an Intent. Logout and unknown ids return
     * early. Every other case falls through to the single startActivity call at the end.
     */
    private void handleMenuItem(MenuItem menuItem) {
        Intent intent;
        drawerLayout.closeDrawers();
        switch (menuItem.getItemId()) {
            case R.id.histori:
                intent = new Intent(this, HistoryActivity.class);
                break;
            case R.id.mutasi:
                intent = new Intent(this, MutasiActivity.class);
                break;
            case R.id.harga:
                intent = new Intent(this, ActivityHarga.class);
                break;
            case R.id.deposit:
                intent = new Intent(this, DepositActivity.class);
                break;
            case R.id.downline:
                intent = new Intent(this, ActivityDownline.class);
                break;
            case R.id.invoice:
                intent = new Intent(this, ActivityInvoice.class);
                break;
            case R.id.petunjuk:
                // WebActivity takes its page title and address from the "title" and "url" extras.
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "Petunjuk Penggunaan");
                intent.putExtra("url", "https://portal.example/tutorial/");
                break;
            case R.id.hubungi:
                intent = new Intent(this, ContactActivity.class);
                break;
            case R.id.status:
                intent = new Intent(this, ActivityStatus.class);
                break;
            case R.id.session:
                intent = new Intent(this, ActivitySession.class);
                break;
            case R.id.tickets:
                intent = new Intent(this, ActivityTicket.class);
                break;
            case R.id.about:
                intent = new Intent(this, ActivityAbout.class);
                break;
            case R.id.beli:
                intent = new Intent(this, ActivityVoucher.class);
                break;
            // Builds a plain-text ACTION_SEND with the app name and its store link, wrapped in a
            // chooser titled "Kirim Ke" so the user picks the target app.
            case R.id.share:
                String pesan = getString(R.string.app_name) + " " +
                        "https://play.google.com/store/apps/details?id=com.valretor.visi";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, pesan);
                intent = Intent.createChooser(sendIntent, "Kirim Ke");
                break;
            case R.id.logout:
                // Logout goes through a confirmation first. Only "yes" calls logout, which then
                // shows the progress dialog and contacts the server.
                VisiUtils.showYesNoDialog(activity, "Logout aplikasi?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        logout();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        dialog.dismiss();
                    }
                });
                return;
            default:
                // Ids not handled above only show their title as a toast, and no activity starts.
                Toast.makeText(getApplicationContext(), menuItem.getTitle(), Toast.LENGTH_SHORT).show();
                return;
        }
        startActivity(intent);
    }

    /**
     * First tries the market: scheme, which a store app handles. If no app can handle it,
     * startActivity throws ActivityNotFoundException and the web page for the same package opens
     * instead.
     */
    private void openPlayStore() {
        final String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Dispatches on the "cmd" extra of each "doCmd" local broadcast. A command without a matching
     * case is ignored, because the switch has no default.
     */
    private BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String cmd = intent.getStringExtra("cmd");
            switch (cmd) {
                case "dologout":
                    logout();
                    break;
                case "saldo":
                    refreshBalance();
                    break;
                case "refresh":
                    updateHeader();
                    break;
                case "contact":
                    loadContacts();
                    break;
                case "showtransfer":
                    // A still-open request dialog is closed before the balance refresh and receipt
                    // print for the transfer in "trxid". Before the pages are set up there is only
                    // the balance to refresh.
                    Dialog dialog = transaksiFragment == null ? null : transaksiFragment.requestDialog;
                    if (null != dialog && dialog.isShowing())
                        transaksiFragment.requestDialog.dismiss();
                    refreshBalance();
                    String trxid = intent.getStringExtra("trxid");
                    // printReceipt receives trxid as read from the extra, which can be null if the
                    // sender left it out.
                    if (transaksiFragment != null) transaksiFragment.printReceipt(trxid);
                    break;
            }
        }
    };

    /**
     * Errors and non-"1" responses are ignored, leaving the previous savedContacts in place. This
     * endpoint delivers contacts under "data", not "contact".
     */
    private void loadContacts() {
        VisiUtils.requestApi(activity, "getcontact", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {
                try {
                    if (null == e && response.getString("ok").equals("1")) {
                        VisiUtils.savedContacts = response.getJSONArray("data");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the name, the outlet name and the image URL from preferences. An empty outlet name
     * shows as "-" rather than a blank line.
     */
    private void updateHeader() {
        TextView txNama = findViewById(R.id.nama);
        txNama.setText(VisiUtils.getPref(activity, "nama"));
        txNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityProfile.class);
                startActivity(intent);
            }
        });
        TextView namaLoket = findViewById(R.id.namaloket);
        String namaloket = VisiUtils.getPref(activity, "namaloket");
        if (namaloket.isEmpty())
            namaloket = "-";
        namaLoket.setText(namaloket);
        RoundedImageView img = findViewById(R.id.image);
        String imageurl = VisiUtils.getPref(activity, "imageurl");

        // An empty value, or one without an "http" prefix ("https" also passes), is replaced by an
        // address built from the saved userid. The "ts" query takes a fresh compact timestamp, so
        // each call requests a distinct address.
        if (imageurl.isEmpty() || !imageurl.startsWith("http")) {
            imageurl = "http://portal.example/imguser/" + VisiUtils.getPref(activity, "userid")
                    + ".jpg?ts=" + VisiUtils.getCompactTimestamp();
        }

        // The white user-circle drawable shows while loading and also if the load fails.
        Ion.with(img)
                .placeholder(R.drawable.ic_user_circle_white_48dp)
                .error(R.drawable.ic_user_circle_white_48dp)
                .load(imageurl);
    }

    /**
     * Keeps two parallel lists that addFragment grows together, so the same position indexes both
     * a page and its title. getItem returns the instances created in setupViewPager instead of
     * building new ones.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        MainPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Page order is PPOB at 0, Transaksi at 1 and Informasi at 2. onBackPressed relies on position
     * 0 as the home tab.
     */
    private void setupViewPager(ViewPager viewPager) {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        infoFragment = new NewsFragment();
        ppobFragment = new HomeFragment();
        transaksiFragment = new MenuFragment();
        adapter.addFragment(ppobFragment, "PPOB");
        adapter.addFragment(transaksiFragment, "Transaksi");
        adapter.addFragment(infoFragment, "Informasi");
        // With three pages, a limit of 3 keeps every page alive once built. This lets broadcasts
        // and activity results reach transaksiFragment while another tab is showing.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }

    /**
     * Shows the cached balance at once, then asks "getsaldo" for a fresh one. On "ok" equal to "1"
     * the new value is saved and shown. A transport error or any other "ok" leaves the cached
     * value on screen without a message.
     */
    public void refreshBalance() {
        final TextView saldoView = findViewById(R.id.saldo);
        saldoView.setText(String.format("%s", VisiUtils.getPref(activity, "saldo")));
        VisiUtils.requestApi(activity, "getsaldo", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {
                try {
                    if (null == e) {
                        if (response.getString("ok").equals("1")) {
                            final String saldo = response.getString("saldo");
                            VisiUtils.savePref(activity, "saldo", saldo);
                            // saldoView was captured as final before the request, so the callback
                            // updates the same view on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saldoView.setText(String.format("%s", saldo));
                                }
                            });
                        }
                    }
                } catch (JSONException e1) {
                    VisiUtils.showOkDialog(activity, "Error loading saldo: " + e1.getMessage());
                }
            }
        });
    }

    /**
     * Only request code 2002 with RESULT_OK is handled. A missing or empty "trxref" is ignored,
     * and any other value is passed to the transaction page's fetchPayment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2002 && resultCode == RESULT_OK) {
            String trxref = data.getStringExtra("trxref");
            if (null == trxref)
                trxref = "";
            if (!trxref.isEmpty()) {
                transaksiFragment.fetchPayment(trxref);
            }
        }
    }

    /**
     * Back first closes an open drawer. Then, if the tabs were never built, it shows a message
     * that finishes the activity. From any tab but the first it returns to PPOB, and only on the
     * first tab does it ask before exiting.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (null == tabLayout) {
                VisiUtils.showMessageDialog(activity, "Invalid server response",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface i, int arg) {
                                finish();
                            }
                        });
                return;
            }
            if (tabLayout.getSelectedTabPosition() > 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null)
                    tab.select();
            } else {
                VisiUtils.showYesNoDialog(this, "Keluar aplikasi?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows vector drawables to load from resources on older platform versions through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);

        activity = this;

        setupToolbar();
        setupDrawer();

        // Subscribes this install to the "broadcast" messaging topic.
        FirebaseMessaging.getInstance().subscribeToTopic("broadcast");

        // Enables Ion's Conscrypt middleware on the default Ion instance, which updateHeader uses
        // for the profile image.
        Ion.getDefault(this).getConscryptMiddleware().enable(true);

        // Receives only local broadcasts with the "doCmd" action. The matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(cmdReceiver, new IntentFilter("doCmd"));

        // The dialog has an indeterminate spinner and cannot be cancelled, so the user cannot
        // dismiss it while a request is running.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();

        // The profile image and the balance label both forward their clicks to the name view, so
        // all three open the profile screen.
        findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.nama).performClick();
            }
        });

        findViewById(R.id.label_saldo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.nama).performClick();
            }
        });

        findViewById(R.id.topup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DepositActivity.class);
                startActivity(intent);
            }
        });

        // Runs after every view, listener and the progress dialog exist. loadData is last because
        // it shows that dialog and later builds the tabs.
        updateHeader();
        refreshBalance();
        loadData();
    }

    @Override
    public void onDestroy() {
        // Unregistering here, to match the registration in onCreate, stops commands from reaching
        // this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmdReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
