package com.elnerio.applicationlock;

public class Constant {
    // ActivityStartingHandler locks nothing while this is off; nothing turns it off.
    public static boolean flag = true;
}
