package com.huawei.secure.android.common.ssl;

/**
 * Static final primitives and strings here are inlined into callers at compile time. Changed
 * values reach those callers only when they are recompiled.
 */
public final class BuildInfo {

    public static final boolean DEBUG = false;

    /**
     * The name of the library package.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.secure.android.common.ssl";

    /**
     * The name of the library package.
     */
    @Deprecated public static final String PACKAGE_NAME = "com.huawei.secure.android.common.ssl";

    /**
     * The build type of this {@code buildinfo}.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The flavor of this {@code buildinfo}.
     */
    public static final String FLAVOR = "";

    /**
     * The Version Code of this {@code buildinfo}.
     */
    public static final int VERSION_CODE = 10105309;

    /**
     * The Version Name of this {@code buildinfo}.
     */
    public static final String VERSION_NAME = "1.1.5.309";
}
