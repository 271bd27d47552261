package com.EvviRex.AppClient;

/** Written by hand in place of the one Gradle generates. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
