package com.zalvito.memegram;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
