package com.sylenor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sylenor.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 42;
    public static final String VERSION_NAME = "0.41.0";
}
