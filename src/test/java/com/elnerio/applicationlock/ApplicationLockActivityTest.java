/*
 * Robolectric tests of the settings screen. Values set through its preferences must survive a new
 * screen and reach ApplicationLockPreference, the last entry must open ApplicationListActivity,
 * and trialDays must follow a first-start time that is moved back.
 */
package com.elnerio.applicationlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLockActivityTest {

    @Test
    public void settingsAreKeptAndTheEntryOpensTheApplicationList() {
        ApplicationLockActivity settings = Robolectric.setupActivity(ApplicationLockActivity.class);
        ((EditTextPreference) settings.findPreference("password")).setText("1234");
        ((ListPreference) settings.findPreference("LockType")).setValue("Pattern");
        ((EditTextPreference) settings.findPreference("pattern")).setText("1235");
        ((ListPreference) settings.findPreference("RelockTimeout")).setValue("5");

        ApplicationLockActivity again = Robolectric.setupActivity(ApplicationLockActivity.class);
        assertEquals("1234", ((EditTextPreference) again.findPreference("password")).getText());
        assertEquals("Pattern", ((ListPreference) again.findPreference("LockType")).getValue());
        assertEquals("1235", PreferenceManager.getDefaultSharedPreferences(again).getString("pattern", ""));
        // The list value "5" is parsed to the int 5.
        assertEquals(5, ApplicationLockPreference.getInstance(again).getRelockTimeout());

        // The application list entry is expected to be the last preference.
        int entry = again.getPreferenceScreen().getPreferenceCount() - 1;
        // Clicking the list row at that position acts like a tap on the entry.
        again.getListView().performItemClick(null, entry, entry);
        assertEquals(ApplicationListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialDaysCountFromTheFirstStart() {
        Robolectric.setupActivity(ApplicationLockActivity.class);
        // The first start is stored now, so zero whole days have passed.
        assertEquals(0, ApplicationLockActivity.trialDays);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Moving the stored start three days back makes the next count 3; the default 0 is unused
        // because the first screen already stored a start.
        prefs.edit().putLong("FirstStart", prefs.getLong("FirstStart", 0) - 3 * DateUtils.DAY_IN_MILLIS).apply();
        Robolectric.setupActivity(ApplicationLockActivity.class);
        assertEquals(3, ApplicationLockActivity.trialDays);
    }
}
