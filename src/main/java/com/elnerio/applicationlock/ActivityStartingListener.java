/*
 * Callback told the package and activity name of a starting activity.
 */
package com.elnerio.applicationlock;

public interface ActivityStartingListener {
    public void onActivityStarting(String packageName, String activityName);
}
