package hu.melnelix.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "hu.melnelix.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "3.0";
    public static final String UPDATE_URL = "https://updates.example/latest.json";
    public static final String HANDOFF_CERT = "b6e7b48b6df708d95c563a5db89dd73993c5e916fb5a03c2b9a40e0f09d64ee8";
    public static final boolean PRERELEASE = false;
}
