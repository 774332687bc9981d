package com.belrevo.autoinstaller;

public final class R {
  private R() {}

  public static final class xml {
    public static int autoinstaller_file_paths = 2131492864;

    private xml() {}
  }
}
