package ru.talvenor.app;

/** Build settings: a release build; SERVER_URL is the licence / billing / update server. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = false;

    /** Set at build time (property server.url); a run may point it elsewhere with -Dtvclean.server. */
    public static final String SERVER_URL = System.getProperty("tvclean.server", "${server.url}");
}
