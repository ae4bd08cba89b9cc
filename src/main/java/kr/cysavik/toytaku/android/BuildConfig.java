package kr.cysavik.toytaku.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
