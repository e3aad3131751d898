/*
 * Decides whether a starting activity should be covered by a lock screen, and remembers which
 * packages were unlocked recently. The constructor records the package now in front and registers
 * a receiver for the "passed test" broadcast. Each broadcast stores that package in
 * tempAllowedPackages and posts a RemoveFromTempRunnable that drops it after the relock timeout.
 * onActivityStarting skips the last seen package and, while the timeout is positive, any
 * temporarily allowed one. For packages on the saved list it calls blockActivity, which opens the
 * password or pattern lock screen chosen by the "LockType" preference. The receiver and
 * onActivityStarting both read and write lastRunningPackage.
 */
package com.elnerio.applicationlock;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;

public class ActivityStartingHandler implements ActivityStartingListener{
    private Context mContext;
    /**
     * Package last started or last unlocked. onActivityStarting returns early when this same
     * package starts again, so moving between screens of one app does not prompt again.
     */
    private String lastRunningPackage;
    /**
     * Maps a package name to the pending runnable that will remove it. Keeping the runnable lets a
     * repeated unlock cancel it and restart the window.
     */
    private Hashtable<String, Runnable> tempAllowedPackages = new Hashtable<String, Runnable>();
    /**
     * Created with no arguments in the constructor, so it is bound to the Looper of the
     * constructing thread; the removal runnables run there.
     */
    private Handler handler;
    private ActivityManager mAm;
    private String lockScreenPatternActivityName, lockScreenActivityName;

    public ActivityStartingHandler(Context context) {
        this.mContext = context;
        this.handler = new Handler();
        mAm = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Seeds the field with the package in front now, so a further start of that package is not
        // locked straight away.
        lastRunningPackage = getRunningPackage();

        // Registered with a permission, so only senders holding PASSED_TEST can deliver this
        // broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packagename =
                        intent.getStringExtra("com.elnerio.applicationlock.extra.package.name");

                if (ApplicationLockPreference.getInstance(mContext).getRelockTimeout() > 0) {  // 0 minutes means immediate relock
                    if (tempAllowedPackages.containsKey(packagename)) {
                        Log.d("Detector", "Extending timeout for: " + packagename);
                        // Cancels the older pending removal so that only the new runnable, with a
                        // full timeout, can drop the package.
                        handler.removeCallbacks(tempAllowedPackages.get(packagename));
                    }

                    Runnable runnable = new RemoveFromTempRunnable(packagename);
                    tempAllowedPackages.put(packagename, runnable);

                    // The timeout is in minutes: a value of 5 gives 5 * 1000 * 60 = 300000 ms
                    // before the package is removed again.
                    handler.postDelayed(runnable, ApplicationLockPreference.getInstance(mContext).getRelockTimeout() * 1000 * 60);

                    log();
                }

                // Set even when the timeout is 0, so the next start of the just-unlocked package
                // is still let through once by the early return in onActivityStarting.
                lastRunningPackage = packagename;
            }
        }, new IntentFilter("com.elnerio.applicationlock.applicationpassedtest"),
                "com.elnerio.applicationlock.permission.PASSED_TEST", null);

        // Leading-dot names, compared as given with the activityName that callers pass to
        // onActivityStarting.
        lockScreenPatternActivityName = ".LockScreenPatternActivity";
        lockScreenActivityName = ".LockScreenActivity";
    }

    /**
     * Posted once per unlock. When it runs, the package leaves the allowed table, so its next
     * start is checked against the list again.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        public RemoveFromTempRunnable(String pname) {
            mPackageName = pname;
        }

        @Override
        public void run() {
            Log.d("Detector", "Lock timeout Expires: " + mPackageName);
            tempAllowedPackages.remove(mPackageName);
        }

    }

    /**
     * Builds a debug line listing every temporarily allowed package, each followed by ", ".
     */
    private void log() {
        String output = "temp allowed: ";
        for (String p : tempAllowedPackages.keySet()) {
            output += p + ", ";
        }

        Log.d("Detector", output);
    }

    /**
     * On API levels above KITKAT_WATCH it returns the process name of the first entry from
     * getRunningAppProcesses. Otherwise it returns the package of the top activity in the first
     * running task, or null when no task is reported.
     */
    private String getRunningPackage() {
        String packageName;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> processes = mAm.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo myInfo = processes.get(0);

            packageName = myInfo.processName;
        }
        else {
            List<ActivityManager.RunningTaskInfo> taskInfo = mAm.getRunningTasks(1);

            if(taskInfo.size() < 1) {
                return null;
            }

            ActivityManager.RunningTaskInfo info = taskInfo.get(0);
            packageName = info.topActivity.getPackageName();
        }
        return packageName;
    }

    /**
     * Runs under a lock on this object, so a start and its update of lastRunningPackage are not
     * interleaved with another call. A package on the list is blocked and returns without updating
     * lastRunningPackage, so every later start of it is checked again. A package that is not
     * blocked becomes lastRunningPackage.
     */
    @Override
    public void onActivityStarting(String packageName, String activityName) {
        synchronized (this) {
            if (packageName.equals(lastRunningPackage)) {
                return;
            }

            // Starts of this app's own lock screens are let through; otherwise its own package
            // reaches blockActivity when Constant.flag is set.
            if (packageName.equals(mContext.getPackageName())) {
                // Case: Launch from within opened application
                if (activityName.equals(lockScreenPatternActivityName))
                    return; // We're good here.

                // Case: Launch from within opened application
                if (activityName.equals(lockScreenActivityName))
                    return; // We're good here.

                // Case: Main Activity Start
                if(Constant.flag){
                    // No return follows, so the call still goes on to the list check below.
                    blockActivity(packageName, activityName);
                }
            }

            final String[] list = ApplicationLockPreference.getInstance(mContext).getApplicationList();

            // IS The returned package currently already unlocked?
            if (ApplicationLockPreference.getInstance(mContext).getRelockTimeout() > 0  && tempAllowedPackages.containsKey(packageName)) {
                // Do Nothing!
            } else {
                // This was a new app
                if(Constant.flag){
                    // Linear scan of the saved list; the first exact match blocks the start.
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].equals(packageName)) {   //looking in case of any installed application
                            blockActivity(packageName, activityName);
                            return;
                        }

                    }
                }
                lastRunningPackage = packageName;
            }
        }
    }

    /**
     * Returns without showing anything when trialDays exceeds 15 and isRegistered is false.
     * Otherwise the "LockType" preference, read with "Password" as its default, chooses
     * LockScreenActivity or LockScreenPatternActivity; any other value starts neither. For this
     * app's own package, only ".ApplicationLockActivity" gets a lock screen. The extras pass the
     * locked package and activity names on to the lock screen.
     */
    private void blockActivity (String packageName, String activityName) {
        if(ApplicationLockActivity.trialDays > 15 && !ApplicationLockActivity.isRegistered()){
            return;   //Its premium.......
        }else{
        // We need to check if we're launching one of our locked activities.

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        //password window.........
            System.out.println("check="+mPrefs.getString("LockType", "Password"));
            // Either of two stored values selects password mode; the pattern branch below works
            // the same way with its own pair.
            if(mPrefs.getString("LockType", "Password").equals("Password")||mPrefs.getString("LockType", "Password").equals("\u041f\u0430\u0440\u043e\u043b\u044c")){
                    if (packageName.equals(mContext.getPackageName())) {
                   if (activityName.equals(".ApplicationLockActivity")) {
                       Intent lockIntent = new Intent(mContext, LockScreenActivity.class);
                       // FLAG_ACTIVITY_NEW_TASK is needed because the lock screen is started from
                       // a Context that need not be an Activity.
                       lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       lockIntent.putExtra("locked activity name", activityName);
                       lockIntent.putExtra("locked package name", packageName);
                       lockIntent.putExtra("isOurPackage", false);
                       mContext.startActivity(lockIntent);
                   }
                   return; // We're good here.
                   }
            Intent lockIntent = new Intent(mContext, LockScreenActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            lockIntent.putExtra("locked activity name", activityName);
            lockIntent.putExtra("locked package name", packageName);
            lockIntent.putExtra("isOurPackage", false);
            mContext.startActivity(lockIntent);

            }else if(mPrefs.getString("LockType", "Password").equals("Pattern")||mPrefs.getString("LockType", "Password").equals("\u0428\u0430\u0431\u043b\u043e\u043d")){
                    //Pattern Window........
                    if (packageName.equals(mContext.getPackageName())) {
                        if (activityName.equals(".ApplicationLockActivity")) {
                            Intent lockIntent = new Intent(mContext, LockScreenPatternActivity.class);
                            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            lockIntent.putExtra("locked activity name", activityName);
                            lockIntent.putExtra("locked package name", packageName);
                            lockIntent.putExtra("isOurPackage", false);
                            mContext.startActivity(lockIntent);
                        }
                        return; // We're good here.
                    }
                    Intent lockIntent = new Intent(mContext, LockScreenPatternActivity.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    lockIntent.putExtra("locked activity name", activityName);
                    lockIntent.putExtra("locked package name", packageName);
                    lockIntent.putExtra("isOurPackage", false);
                    mContext.startActivity(lockIntent);

            }
        }
    }
}
