package com.dorlatra.shell;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_background = 2131034145;

    public static int brand_on_primary = 2131034146;

    public static int brand_primary = 2131034147;

    private color() {}
  }

  public static final class drawable {
    public static int ic_schoolapp_icon = 2131165335;

    private drawable() {}
  }

  public static final class id {
    public static int progressBar = 2131231039;

    public static int serverSettingsButton = 2131231076;

    public static int swipeRefresh = 2131231109;

    public static int webView = 2131231171;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int server_invalid_url = 2131624109;

    public static int server_reset_default = 2131624110;

    public static int server_reset_done = 2131624111;

    public static int server_save_reload = 2131624112;

    public static int server_saved = 2131624113;

    public static int server_settings_message = 2131624114;

    public static int server_settings_title = 2131624115;

    public static int server_test_error = 2131624116;

    public static int server_test_fail = 2131624117;

    public static int server_test_ok = 2131624118;

    public static int server_test_running = 2131624119;

    public static int server_test_url = 2131624120;

    public static int server_url_hint = 2131624121;

    private string() {}
  }

  public static final class style {
    public static int Theme_SchoolAppShell = 2131690100;

    private style() {}
  }

  public static final class xml {
    public static int device_filter = 2131820544;

    public static int network_security_config = 2131820545;

    private xml() {}
  }
}
