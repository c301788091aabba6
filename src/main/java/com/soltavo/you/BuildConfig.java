package com.soltavo.you;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.soltavo.you";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "us";
    public static final boolean IS_PRODUCTION = true;
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "1.4.16";
}
