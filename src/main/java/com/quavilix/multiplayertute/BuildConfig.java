package com.quavilix.multiplayertute;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
