package com.cyviro.myreferendum;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
