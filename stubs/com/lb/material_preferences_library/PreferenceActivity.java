/* Stand-in for material_preferences_library's PreferenceActivity: a framework
 * PreferenceActivity that shows the preferences xml whose id the subclass gives from getPreferencesXmlId(). */
package com.lb.material_preferences_library;

import android.os.Bundle;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity {

    protected abstract int getPreferencesXmlId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }
}
