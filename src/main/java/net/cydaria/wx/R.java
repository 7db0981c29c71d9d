package net.cydaria.wx;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int osd_blue = 0x7f030011;
    public static int osd_light = 0x7f030012;
    public static int osd_navy = 0x7f030013;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f05001d;
    public static int ic_launcher_fg = 0x7f05001e;
    public static int ic_launcher_mono = 0x7f05001f;
    public static int ic_stat_wx = 0x7f050020;
    public static int osd_logo = 0x7f05002e;
    public static int widget_bg = 0x7f05002f;
    public static int widget_scrim = 0x7f050030;
    public static int widget_scrim_up = 0x7f050031;
  }

  public static final class id {
    private id() {}

    public static int h1_i = 0x7f060033;
    public static int h1_t = 0x7f060034;
    public static int h1_v = 0x7f060035;
    public static int h2_i = 0x7f060036;
    public static int h2_t = 0x7f060037;
    public static int h2_v = 0x7f060038;
    public static int h3_i = 0x7f060039;
    public static int h3_t = 0x7f06003a;
    public static int h3_v = 0x7f06003b;
    public static int h4_i = 0x7f06003c;
    public static int h4_t = 0x7f06003d;
    public static int h4_v = 0x7f06003e;
    public static int w_bg = 0x7f06006b;
    public static int w_body = 0x7f06006c;
    public static int w_feels = 0x7f06006d;
    public static int w_hilo = 0x7f06006e;
    public static int w_hours = 0x7f06006f;
    public static int w_icon = 0x7f060070;
    public static int w_note = 0x7f060071;
    public static int w_place = 0x7f060072;
    public static int w_radar = 0x7f060073;
    public static int w_temp = 0x7f060074;
    public static int w_text = 0x7f060075;
    public static int w_time = 0x7f060076;
    public static int w_warn = 0x7f060077;
  }

  public static final class layout {
    private layout() {}

    public static int widget_radar_large = 0x7f080009;
    public static int widget_radar_small = 0x7f08000a;
    public static int widget_wx_medium = 0x7f08000b;
    public static int widget_wx_small = 0x7f08000c;
  }

  public static final class raw {
    private raw() {}

    public static int tone_extreme = 0x7f090001;
    public static int tone_severe = 0x7f090002;
    public static int tone_threat = 0x7f090003;
    public static int tone_watch = 0x7f090004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a0021;
    public static int google_api_key = 0x7f0a0022;
    public static int google_app_id = 0x7f0a0023;
    public static int google_crash_reporting_api_key = 0x7f0a0024;
    public static int google_storage_bucket = 0x7f0a0025;
    public static int project_id = 0x7f0a0063;
    public static int widget_radar_large_desc = 0x7f0a0070;
    public static int widget_radar_large_label = 0x7f0a0071;
    public static int widget_radar_small_desc = 0x7f0a0072;
    public static int widget_radar_small_label = 0x7f0a0073;
    public static int widget_wx_medium_desc = 0x7f0a0074;
    public static int widget_wx_medium_label = 0x7f0a0075;
    public static int widget_wx_small_desc = 0x7f0a0076;
    public static int widget_wx_small_label = 0x7f0a0077;
  }

  public static final class style {
    private style() {}

    public static int Theme_OSDWX = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
    public static int widget_radar_large_info = 0x7f0d0002;
    public static int widget_radar_small_info = 0x7f0d0003;
    public static int widget_wx_medium_info = 0x7f0d0004;
    public static int widget_wx_small_info = 0x7f0d0005;
  }
}
