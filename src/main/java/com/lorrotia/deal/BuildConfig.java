package com.lorrotia.deal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
