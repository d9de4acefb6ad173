package com.obdera.jianshe.bbs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
