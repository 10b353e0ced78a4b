package com.velvidex.vinew;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
