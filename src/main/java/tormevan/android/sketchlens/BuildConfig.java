package tormevan.android.sketchlens;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
