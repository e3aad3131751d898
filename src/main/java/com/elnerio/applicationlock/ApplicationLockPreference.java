/*
 * Wraps the default shared preferences as one shared instance that holds the set of locked package
 * names and the relock timeout. getInstance always works on the application context and builds a
 * fresh instance whenever that context differs from the held one.
 */
package com.elnerio.applicationlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ApplicationLockPreference {
    private static ApplicationLockPreference instance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private ApplicationLockPreference(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized ApplicationLockPreference getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new ApplicationLockPreference(app);
        }
        return instance;
    }

    public void saveApplicationList(String[] packageNames) {
        // A set drops duplicate names and keeps no order.
        mPrefs.edit().putStringSet("ApplicationList", new HashSet<String>(Arrays.asList(packageNames))).apply();
    }

    public String[] getApplicationList() {
        Set<String> list = mPrefs.getStringSet("ApplicationList", new HashSet<String>());
        // With nothing saved, this returns an empty array.
        return list.toArray(new String[list.size()]);
    }

    // minutes an unlocked application stays open; 0 locks it again at once
    public int getRelockTimeout() {
        // The value is stored as a string, as a list setting saves it: "5" gives 5, and a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(mPrefs.getString("RelockTimeout", "0"));
    }
}
