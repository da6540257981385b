package com.elvalio.itelmobiledialer.util;

/**
 * The build's version name, as the manifest's android:versionName gives it.
 */
public class VersionInfo {
    public static final String versionName = "1.0";
}
