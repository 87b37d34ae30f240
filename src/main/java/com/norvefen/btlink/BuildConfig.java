package com.norvefen.btlink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
