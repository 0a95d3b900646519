package si.elsaza.rtv4dandroidtv_ab;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int background_gradient_end=0x7f050002;
    public static final int background_gradient_start=0x7f050003;
    public static final int default_background=0x7f050004;
    public static final int fastlane_background=0x7f050005;
    public static final int search_opaque=0x7f05003f;
    public static final int selected_background=0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static final int banner=0x7f070000;
    public static final int default_background=0x7f070001;
    public static final int ic_channel_logo=0x7f070002;
    public static final int icon=0x7f070003;
  }

  public static final class id {
    private id() {}

    public static final int details_fragment=0x7f09005f;
    public static final int main_browse_fragment=0x7f0900c5;
  }

  public static final class integer {
    private integer() {}

    public static final int reload_after_minutes=0x7f0a0022;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_details=0x7f0b0000;
    public static final int activity_main=0x7f0b0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int banner=0x7f0c0000;
    public static final int ic_channel_logo=0x7f0c0001;
    public static final int ic_launcher=0x7f0c0002;
    public static final int icon=0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0e0001;
    public static final int default_channel_name=0x7f0e0002;
    public static final int dismiss_error=0x7f0e0003;
    public static final int error_fragment_message=0x7f0e0004;
    public static final int host_name=0x7f0e0005;
    public static final int title_activity_main=0x7f0e002e;
    public static final int webapp_url=0x7f0e002f;
  }

  public static final class style {
    private style() {}

    public static final int Theme_RTV365=0x7f0f002d;
  }
}
