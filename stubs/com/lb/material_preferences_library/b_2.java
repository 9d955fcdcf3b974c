/* Stand-in for material_preferences_library's PreferenceActivity (class b): a framework
 * PreferenceActivity that shows the preferences xml whose id the subclass gives from c(). */
package com.lb.material_preferences_library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class b_2 extends PreferenceActivity {

    protected abstract int c();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(c());
    }
}
