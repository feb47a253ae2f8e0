package com.velronix.simrelay;

public final class R {
  private R() {}

  public static final class drawable {
    public static int launch_background = 0x7f060006;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;
    public static int notification_channel_name = 0x7f0b0009;
    public static int notification_title = 0x7f0b000a;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0c0000;
    public static int NormalTheme = 0x7f0c0001;

    private style() {}
  }
}
