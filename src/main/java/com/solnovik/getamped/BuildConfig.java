package com.solnovik.getamped;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
