/*
 * Lets an app supply getLevel; each subclass constructor stores the new object, so get() returns
 * null until one exists.
 */
package com.elnonex.motioncommon;

/**
 * The app's hook for the driving level. The app makes one; the newest made is the one get()
 * returns.
 */
public abstract class AppIf {
    private static AppIf instance;

    protected AppIf() {
        instance = this;
    }

    public static AppIf get() {
        return instance;
    }

    public abstract int getLevel(boolean isCornering, double velSum, int state);
}
