/*
 * Exposes native version, expiry and database-change queries, and detects a rooted device in Java,
 * keeping the result in two static flags so later calls return the stored answer.
 */
package com.obrivik.gpslibrary;

import android.os.Build;

import java.io.File;

import unnamed.ShellExecutor;

public class GPSLibraryApp {

    public static native String versionNumber();

    public static native String qualifier();

    public static native String versionNumberShort();

    public static native String versionNumberWithDate();

    public static native String versionNumberFull();

    public static native String versionNumberFullWithDate();

    public static native boolean hasExpired();

    public static native String expirationString();

    public static native boolean is_databasechanged();

    public static boolean rootChecked;
    public static boolean isRooted;

    /**
     * rootChecked is set before any check runs. The checks go in order: a test-keys build tag,
     * then a superuser APK at a fixed system path, then, only if neither matched, a shell probe
     * for an su binary whose non-null result counts as rooted. Exceptions from the file check are
     * swallowed, leaving isRooted unchanged for that step.
     */
    public static boolean checkRooted() {
        if (!GPSLibraryApp.rootChecked) {
            GPSLibraryApp.rootChecked=true;
            String buildTags = android.os.Build.TAGS;
            if (buildTags != null && buildTags.contains("test-keys")) {
                GPSLibraryApp.isRooted=true;
            } else {
                try {
                    File file = new File("/system/app/Superuser.apk");
                    if (file.exists()) {
                        GPSLibraryApp.isRooted=true;
                    }
                } catch (Exception e) {
                }
            }
            if (!GPSLibraryApp.isRooted) {
                // check for su binary
                GPSLibraryApp.isRooted= (new ShellExecutor().execute(ShellExecutor.Command.check_su_binary) != null ? true : false);
            }

        }
        return GPSLibraryApp.isRooted;
    }

}
