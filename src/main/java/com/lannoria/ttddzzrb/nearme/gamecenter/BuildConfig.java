package com.lannoria.ttddzzrb.nearme.gamecenter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
