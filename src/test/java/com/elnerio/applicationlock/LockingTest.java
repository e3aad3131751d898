/*
 * Robolectric tests of locking from end to end. A fake front task drives DetectorService's poll,
 * the started intent is read as the lock screen, and that screen is built and given a typed
 * password or a tapped pattern. Before each test the password is 1234, the pattern is 1593 and
 * only Mail is locked; registration is reset after each test.
 */
package com.elnerio.applicationlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The watcher service locks the ticked apps, the lock screens unlock them, and they relock. */
@RunWith(RobolectricTestRunner.class)
public class LockingTest {
    private static final String MAIL = "com.example.mail";
    /**
     * This app is never locked; putting it in front changes the top activity, so Mail in front
     * afterwards counts as a new start.
     */
    private static final String LAUNCHER = "com.example.launcher";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        prefs.edit().putString("password", "1234").putString("pattern", "1593").apply();
        ApplicationLockPreference.getInstance(app).saveApplicationList(new String[] {MAIL});
    }

    @After
    public void unregister() {
        // registered is static and outlives a test, so it is cleared here.
        ApplicationLockActivity.registered = false;
    }

    private static void front(String packageName, String shortClassName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + shortClassName);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // One second of looper time covers at least one 500 ms poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent lockScreenFor(String packageName) {
        front(packageName, ".Main");
        // This is null when the poll started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private LockScreenActivity enter(Intent lock, String secret) {
        // The pattern screen is told apart by its class name in the intent.
        Class<? extends LockScreenActivity> type = lock.getComponent().getClassName().endsWith("PatternActivity")
                ? LockScreenPatternActivity.class : LockScreenActivity.class;
        LockScreenActivity screen = Robolectric.buildActivity(type, lock).setup().get();
        if (screen instanceof LockScreenPatternActivity) {
            // The dot grid is taken as the second child of the field's parent; dot '1' is child 0,
            // so "1593" taps children 0, 4, 8 and 2.
            ViewGroup grid = (ViewGroup) ((ViewGroup) screen.secret.getParent()).getChildAt(1);
            for (char dot : secret.toCharArray()) {
                grid.getChildAt(dot - '1').performClick();
            }
        } else {
            screen.secret.setText(secret);
        }
        screen.findViewById(R.id.unlock_button).performClick();
        // Idling runs any work the click queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void aTickedAppInFrontGetsThePasswordScreen() {
        Robolectric.setupService(DetectorService.class);
        Intent lock = lockScreenFor(MAIL);
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(MAIL, lock.getStringExtra("locked package name"));
        assertEquals(".Main", lock.getStringExtra("locked activity name"));

        // The same activity still in front is not a change, so no second lock screen starts.
        front(MAIL, ".Main");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Zoo is not in the locked list.
        assertNull(lockScreenFor("com.example.zoo"));
    }

    @Test
    public void theLockTypeChoosesTheScreen() {
        // This LockType value is expected to pick the pattern screen.
        prefs.edit().putString("LockType", "\u0428\u0430\u0431\u043b\u043e\u043d").apply();
        Robolectric.setupService(DetectorService.class);
        assertEquals(LockScreenPatternActivity.class.getName(), lockScreenFor(MAIL).getComponent().getClassName());
    }

    @Test
    public void theAppsOwnSettingsAreLocked() {
        Robolectric.setupService(DetectorService.class);
        front(LAUNCHER, ".Home");
        // Only Mail is in the list, yet the app's own settings screen brings up the lock.
        front(app.getPackageName(), ".ApplicationLockActivity");
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getStringExtra("locked package name"));
    }

    @Test
    public void nothingIsLockedPastTheTrialUnlessRegistered() {
        // Sixteen days have passed since the first start, which this test treats as past the
        // trial.
        prefs.edit().putLong("FirstStart", System.currentTimeMillis() - 16 * DateUtils.DAY_IN_MILLIS).apply();
        Robolectric.setupService(DetectorService.class);
        assertNull(lockScreenFor(MAIL));

        ApplicationLockActivity.registered = true;
        // Mail is already in front, so the launcher comes first to make Mail a new start.
        front(LAUNCHER, ".Home");
        assertEquals(MAIL, lockScreenFor(MAIL).getStringExtra("locked package name"));
    }

    @Test
    public void theRightPasswordUnlocksAndAWrongOneDoesNot() {
        Robolectric.setupService(DetectorService.class);
        Intent lock = lockScreenFor(MAIL);
        LockScreenActivity screen = enter(lock, "4321");
        assertFalse(screen.isFinishing());
        // A wrong password clears the field, shows the toast and sends no broadcast.
        assertEquals("", screen.secret.getText().toString());
        assertEquals(app.getString(R.string.wrong_secret), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        assertTrue(enter(lock, "1234").isFinishing());
        // Another Mail activity after unlocking is not locked again.
        front(MAIL, ".Inbox");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theRightPatternUnlocksAndAWrongOrEmptyOneDoesNot() {
        prefs.edit().putString("LockType", "Pattern").remove("pattern").apply();
        Robolectric.setupService(DetectorService.class);
        Intent lock = lockScreenFor(MAIL);
        // With no pattern saved, the stored value defaults to empty, and an empty entry is still
        // refused.
        assertFalse(enter(lock, "").isFinishing());

        prefs.edit().putString("pattern", "1593").apply();
        // The same intent is reused for each try.
        assertFalse(enter(lock, "1235").isFinishing());
        assertTrue(enter(lock, "1593").isFinishing());
    }

    @Test
    public void backGoesHomeNotIntoTheLockedApp() {
        LockScreenActivity screen = Robolectric.setupActivity(LockScreenActivity.class);
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void withNoTimeoutTheAppIsLockedAgainAfterAnotherApp() {
        Robolectric.setupService(DetectorService.class);
        enter(lockScreenFor(MAIL), "1234");
        // With RelockTimeout unset it reads 0, so leaving Mail locks it again.
        front(LAUNCHER, ".Home");
        assertEquals(MAIL, lockScreenFor(MAIL).getStringExtra("locked package name"));
    }

    @Test
    public void theAppStaysOpenForTheRelockTimeout() {
        prefs.edit().putString("RelockTimeout", "1").apply();
        Robolectric.setupService(DetectorService.class);
        enter(lockScreenFor(MAIL), "1234");
        front(LAUNCHER, ".Home");
        // Within the one-minute timeout, Mail opens without a lock screen.
        assertNull(lockScreenFor(MAIL));

        front(LAUNCHER, ".Home");
        // Once a minute passes, Mail is locked on its next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(MAIL, lockScreenFor(MAIL).getStringExtra("locked package name"));
    }
}
