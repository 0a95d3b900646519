package si.elsaza.rtv4dandroidtv_ab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "si.elsaza.rtv4dandroidtv_ab";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40540;
  public static final String VERSION_NAME = "4.5.4";
}
