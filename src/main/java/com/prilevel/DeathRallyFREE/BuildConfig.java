package com.prilevel.DeathRallyFREE;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
