package de.jalnonor.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131034200;

    public static int ic_launcher_background = 2131034201;

    public static int ic_launcher_foreground = 2131034202;

    public static int ic_notification = 2131034203;

    public static int tv_banner = 2131034217;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131492865;

    public static int app_subtitle = 2131492866;

    private string() {}
  }

  public static final class style {
    public static int Theme_JalnoNor = 2131558447;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131689472;

    public static int update_paths = 2131689473;

    private xml() {}
  }
}
