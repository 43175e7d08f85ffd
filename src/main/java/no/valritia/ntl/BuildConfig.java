package no.valritia.ntl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
