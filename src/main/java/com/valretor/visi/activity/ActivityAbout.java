/*
 * Shows an about screen inflated from a preference XML. It fills the address, email and phone
 * summaries from values read through VisiUtils.getPref, and routes clicks on the share, review,
 * email and phone entries to the single onPreferenceClick handler. onCreate must run before any
 * click, because it caches the email and phone strings into fields that the handler reads later.
 * Each handled click either builds an Intent that is started at the end of the handler or, for the
 * phone entry, shows a confirmation dialog that opens the dialer.
 */
package com.valretor.visi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lb.material_preferences_library.PreferenceActivity;
import com.valretor.visi.R;
import com.valretor.visi.utils.VisiUtils;

public class ActivityAbout extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Filled once in onCreate from the stored preference. The email and dial intents use these
     * cached copies, so a preference change made after onCreate is not seen until the activity is
     * created again.
     */
    String emailAddress = "";
    String phoneNumber = "";
    com.lb.material_preferences_library.custom_preferences.Preference addressPreference;
    com.lb.material_preferences_library.custom_preferences.Preference emailPreference;
    com.lb.material_preferences_library.custom_preferences.Preference phonePreference;

    @Override
    protected int getPreferencesXmlId() {
        // Tells the base PreferenceActivity which XML hierarchy to inflate. Each findPreference
        // lookup in onCreate depends on the keys declared in that XML.
        return R.xml.preferences_page_about;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after finishing so this exit animation replaces the default transition.
        overridePendingTransition(R.anim.push_up_in, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each cast expects its key to exist and to be the library's custom Preference type. A key
        // that is not found gives null, and the setter calls further down would then throw.
        com.lb.material_preferences_library.custom_preferences.Preference shareBtn =
                (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("Bagikan");
        com.lb.material_preferences_library.custom_preferences.Preference reviewBtn =
                (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("Review");
        com.lb.material_preferences_library.custom_preferences.Preference versionBtn =
                (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("appVersion");

        addressPreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("Alamat");
        addressPreference.setSummary(VisiUtils.getPref(this,"cfgalamat"));

        emailPreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("Email");
        emailAddress = VisiUtils.getPref(this, "cfgemail");
        emailPreference.setSummary(emailAddress);
        // Registering this activity as the listener sends the click to onPreferenceClick, which
        // switches on the preference key.
        emailPreference.setOnPreferenceClickListener(this);

        phonePreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("Kontak");
        phoneNumber = VisiUtils.getPref(this, "cfgphone");
        phonePreference.setSummary(phoneNumber);
        phonePreference.setOnPreferenceClickListener(this);

        shareBtn.setOnPreferenceClickListener(this);
        reviewBtn.setOnPreferenceClickListener(this);
        // The version summary is a literal string here, so it changes only when this line is
        // edited.
        versionBtn.setSummary("3.2.1");



    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Switches on the clicked key. A key with no matching case leaves intent null, so nothing
        // is started.
        String key = preference.getKey();
        Intent intent=null;
        switch (key) {
            case "Kontak":
                // The phone case starts nothing directly. It shows a confirmation dialog and
                // breaks with intent still null, so dialing happens only in the positive callback.
                MaterialDialog.Builder alert = new MaterialDialog.Builder(this);

                alert.content("Telpon ke " + phoneNumber + "?");
                alert.positiveText("Ya");
                alert.negativeText("Tidak");
                alert.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call. A SecurityException is caught and ignored, so the
                            // tap then has no further effect.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phoneNumber));
                            startActivity(intent);
                        } catch (SecurityException e) {
                        }
                    }
                });
                alert.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        dialog.dismiss();
                    }
                });
                alert.show();

                break;
            case "Bagikan":

                // The share text is the app name followed by the store link, and the app name
                // alone is used as the subject.
                String shareBody = getString(R.string.app_name)+" https://play.google.com/store/apps/details?id=com.valretor.visi";
                String shareSub = getString(R.string.app_name);
                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // Wrapping the intent in a chooser makes the system show the app picker on every
                // share instead of using a remembered default.
                intent = Intent.createChooser(intent, "Kirim Ke");
                break;
            case "Review":
                intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing in whatever app handles that link.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valretor.visi"));
                break;
            case "Email":
                String uriText = "mailto:" + emailAddress;
                // ACTION_SENDTO with a mailto URI limits the targets to email apps, and the
                // recipient comes from the cached emailAddress.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                intent = Intent.createChooser(sendIntent, "Kirim Email Menggunakan:");
                break;
        }
        // Only the share, review and email cases assign intent, so this guard skips the phone
        // case.
        if(intent!=null)
        startActivity(intent);
        // Every click that reaches this handler is reported as handled.
        return true;
    }
}
