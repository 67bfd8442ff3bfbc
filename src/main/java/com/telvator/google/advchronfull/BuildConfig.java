package com.telvator.google.advchronfull;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
