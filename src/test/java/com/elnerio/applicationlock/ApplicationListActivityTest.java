/*
 * Robolectric tests of ApplicationListActivity. Before each test, four apps with launcher
 * activities and one package without any are installed. The list is opened with its AsyncTask run
 * to the end, and rows are read back as labels with a star for the important mark. Ticks are
 * checked through the package names that ApplicationLockPreference saves, and the last test checks
 * when the list screen starts DetectorService.
 */
package com.elnerio.applicationlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {
    /**
     * This package is installed with no launcher activity, yet the list is expected to show it.
     */
    private static final String INSTALLER = "com.android.packageinstaller";

    @Before
    public void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The apps are given out of label order, so the expected list shows the sorting.
        String[][] apps = {{"com.example.zoo", "Zoo"}, {"com.android.settings", "Settings"},
                {"com.example.mail", "Mail"}, {"com.android.vending", "Play Store"}};
        for (String[] app : apps) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = app[0];
            activity.name = app[0] + ".Main";
            activity.nonLocalizedLabel = app[1];
            activity.applicationInfo = new ApplicationInfo();
            activity.applicationInfo.packageName = app[0];
            pm.addOrUpdateActivity(activity);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(new ComponentName(app[0], activity.name), launcher);
        }
        PackageInfo installer = new PackageInfo();
        installer.packageName = INSTALLER;
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.packageName = INSTALLER;
        installer.applicationInfo.nonLocalizedLabel = "Package installer";
        pm.installPackage(installer);
    }

    private static ApplicationListActivity openList() {
        // A paused executor holds the list's AsyncTask until runAll, so loading finishes before
        // the checks; idling the main looper then delivers its result to the UI thread.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ApplicationListActivity list = Robolectric.setupActivity(ApplicationListActivity.class);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> shown(ApplicationListActivity list) {
        ListAdapter adapter = list.list_app.getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.list_app);
            // A star is appended when the important icon is visible, so Settings becomes
            // "Settings*".
            boolean marked = row.findViewById(R.id.important_icon).getVisibility() == View.VISIBLE;
            labels.add(((ApplicationListActivity.AppItem) adapter.getItem(i)).Label + (marked ? "*" : ""));
        }
        return labels;
    }

    private static List<String> locked() {
        List<String> packages = Arrays.asList(
                ApplicationLockPreference.getInstance(RuntimeEnvironment.getApplication()).getApplicationList());
        // Arrays.asList is fixed-size but allows sort; null sorts by natural order, since the
        // saved set has no order.
        packages.sort(null);
        return packages;
    }

    @Test
    public void listsLauncherAppsImportantFirstAndKeepsTheTicks() {
        ApplicationListActivity list = openList();
        // Important apps come first, then the rest, each group by label; "Application Lock" is not
        // one of the installed apps.
        assertEquals(Arrays.asList("Package installer*", "Play Store*", "Settings*", "Application Lock", "Mail", "Zoo"),
                shown(list));

        // Row 4 is Mail in the list above, and ticking it saves just its package.
        list.list_app.getAdapter().getView(4, null, list.list_app).findViewById(R.id.checkbox).performClick();
        assertEquals(Arrays.asList("com.example.mail"), locked());

        ApplicationListActivity reopened = openList();
        // A fresh list reads its ticks from the saved set: Mail at 4 is ticked, and Package
        // installer at 0 is not.
        assertEquals(true, reopened.Applications.get(4).Included);
        assertEquals(false, reopened.Applications.get(0).Included);
    }

    @Test
    public void searchFiltersByTheStartOfTheLabel() {
        ApplicationListActivity list = openList();
        // "pl" matches Play Store, ignoring case, but not Application Lock, where it sits inside
        // the label.
        list.textSearch.setText("pl");
        assertEquals(Arrays.asList("Play Store*"), shown(list));
        list.textSearch.setText("");
        // Clearing the search restores all six rows.
        assertEquals(6, shown(list).size());
    }

    @Test
    public void blockAllAllowAllAndDefault() {
        ApplicationListActivity list = openList();
        list.block_all_button.performClick();
        // Blocking all saves all six packages, the app's own included.
        assertEquals(6, locked().size());
        list.allow_all_button.performClick();
        assertEquals(0, locked().size());
        list.default_button.performClick();
        // Default ticks only the important apps, here the three starred ones.
        assertEquals(Arrays.asList(INSTALLER, "com.android.settings", "com.android.vending"), locked());
        // Row 1 is Play Store, so the shown rows follow the new ticks.
        assertEquals(true, ((ApplicationListActivity.AppItem) list.list_app.getAdapter().getItem(1)).Included);
    }

    @Test
    public void startsTheWatcherOnlyOnceAPasswordIsSet() {
        // No password is saved yet, so opening the list starts nothing.
        assertNull(shadowOf(openList()).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("password", "1234").apply();
        assertEquals(DetectorService.class.getName(),
                shadowOf(openList()).getNextStartedService().getComponent().getClassName());
    }
}
