package personal.jhjeong.app.appfolderlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
