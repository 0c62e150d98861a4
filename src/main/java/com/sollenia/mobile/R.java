package com.sollenia.mobile;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_cod = 0x7f040006;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f080001;
    public static int start_page = 0x7f080009;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 0x7f090000;
  }
}
