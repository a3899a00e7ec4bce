package com.galvovan;

public final class R {
  private R() { }
  public static final class drawable {
    private drawable() { }
    public static int ic_collector = 0x7f010002;
    public static int health_atmosphere = 0x7f010001;
    public static int dialog_surface = 0x7f010000;
    public static int ic_ui_home = 0x7f010009;
    public static int ic_ui_health = 0x7f010007;
    public static int ic_ui_heart = 0x7f010008;
    public static int ic_ui_activity = 0x7f010003;
    public static int ic_ui_sleep = 0x7f01000d;
    public static int ic_ui_oxygen = 0x7f01000a;
    public static int ic_ui_devices = 0x7f010006;
    public static int ic_ui_sync = 0x7f01000e;
    public static int ic_ui_shield = 0x7f01000c;
    public static int ic_ui_chevron = 0x7f010005;
    public static int ic_ui_add = 0x7f010004;
    public static int ic_ui_settings = 0x7f01000b;
  }
  public static final class style {
    private style() { }
    public static int JointHealthTheme = 0x7f020001;
    public static int JointDialog = 0x7f020000;
  }
  public static final class xml {
    private xml() { }
    public static int data_extraction_rules = 0x7f030000;
  }
}
