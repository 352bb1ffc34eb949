package cn.zenlafen.tryapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
