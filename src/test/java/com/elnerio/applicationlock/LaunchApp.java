/*
 * Resolves the app's launch intent, builds that activity as a PreferenceActivity and prints its
 * title. It then prints one line per top-level preference, with the summary when there is one.
 */
package com.elnerio.applicationlock;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, not a test: taps the app's icon as the launcher would and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void tapTheIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The component comes from the package's launcher entry, not from a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends PreferenceActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(PreferenceActivity.class);
        // setup runs the full create, start and resume cycle with the launch intent.
        PreferenceActivity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + screen.getTitle() + " ==");
        PreferenceScreen settings = screen.getPreferenceScreen();
        for (int i = 0; i < settings.getPreferenceCount(); i++) {
            Preference setting = settings.getPreference(i);
            // A null summary prints the title alone.
            System.out.println(setting.getTitle() + (setting.getSummary() == null ? "" : ": " + setting.getSummary()));
        }
    }
}
