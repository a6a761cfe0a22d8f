package com.veltenex.mira;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.veltenex.mira";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 8;
    public static final String DEFAULT_SERVER = "https://server.example";
}
