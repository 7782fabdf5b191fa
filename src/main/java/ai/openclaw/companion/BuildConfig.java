package ai.openclaw.companion;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ai.openclaw.companion.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.0-debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
