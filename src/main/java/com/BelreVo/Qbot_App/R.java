package com.BelreVo.Qbot_App;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int app_icon = 2131230720;
    public static int app_icon_round = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296261;

    private string() {}
  }
}
