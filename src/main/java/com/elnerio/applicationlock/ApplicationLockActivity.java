/*
 * Shows the settings screen from the preferences resource and, on each creation, stores the first
 * start if none is saved and recomputes trialDays. DetectorService calls the same count on every
 * change of front activity.
 */
package com.elnerio.applicationlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class ApplicationLockActivity extends PreferenceActivity {
    // whole days since the app's first start
    public static long trialDays;
    // there is no registration flow: only a test sets this
    static boolean registered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        countTrialDays(this);
    }

    public static boolean isRegistered() {
        return registered;
    }

    static void countTrialDays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // Written only once, so later starts keep the first date.
        if (!prefs.contains("FirstStart")) {
            prefs.edit().putLong("FirstStart", now).apply();
        }
        // Integer division floors to whole days: 47 hours since the first start gives 1.
        trialDays = (now - prefs.getLong("FirstStart", now)) / DateUtils.DAY_IN_MILLIS;
    }
}
