/*
 * Polls the front task every 500 ms through a handler on the thread that creates the service.
 * Whenever the top activity differs from the last one seen, it recounts trial days and hands the
 * package and short class name to an ActivityStartingHandler. Polling starts in onCreate and stops
 * in onDestroy; start commands only ask the system to restart the service after it is killed.
 */
package com.elnerio.applicationlock;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

public class DetectorService extends Service {
    private static final long INTERVAL_MILLIS = 500;

    private ActivityStartingListener listener;
    private ActivityManager mAm;
    private final Handler handler = new Handler();
    private ComponentName lastActivity;

    // Hands on the activity in front each time it changes.
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            List<ActivityManager.RunningTaskInfo> tasks = mAm.getRunningTasks(1);
            // lastActivity starts null, so the first poll always reports; an activity that stays
            // in front is reported only once.
            if (!tasks.isEmpty() && !tasks.get(0).topActivity.equals(lastActivity)) {
                lastActivity = tasks.get(0).topActivity;
                ApplicationLockActivity.countTrialDays(DetectorService.this);
                listener.onActivityStarting(lastActivity.getPackageName(), lastActivity.getShortClassName());
            }
            // Re-posting keeps the loop going until onDestroy removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        listener = new ActivityStartingHandler(this);
        handler.post(watch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
