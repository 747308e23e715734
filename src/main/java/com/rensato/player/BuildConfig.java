package com.rensato.player;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
