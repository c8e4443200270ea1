package com.welnorel.procam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
