package com.mirevel.tsz.installer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
