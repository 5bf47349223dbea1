package com.evlavik.karaoke_free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
