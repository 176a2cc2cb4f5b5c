package com.mivolor.videoeditor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
