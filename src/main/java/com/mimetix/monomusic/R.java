package com.mimetix.monomusic;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=2131099681;

    public static int purple_200=2131100587;

    public static int purple_500=2131100588;

    public static int purple_700=2131100589;

    public static int teal_200=2131100602;

    public static int teal_700=2131100603;

    public static int white=2131100608;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_heart_filled=2131230947;

    public static int ic_heart_outline=2131230948;

    public static int ic_heart_red=2131230949;

    public static int ic_launcher=2131230951;

    public static int ic_launcher_background=2131230952;

    public static int ic_launcher_foreground=2131230953;

    public static int icon=2131230963;

    public static int icon_background=2131230964;

    public static int icon_foreground=2131230965;

    public static int media3_notification_small_icon=2131231062;

    public static int widget_background=2131231118;

    public static int widget_cover_shape=2131231119;
  }

  public static final class id {
    private id() {}

    public static int widget_artist=2131362398;

    public static int widget_container=2131362399;

    public static int widget_controls=2131362400;

    public static int widget_cover=2131362401;

    public static int widget_next=2131362402;

    public static int widget_play_pause=2131362403;

    public static int widget_prev=2131362404;

    public static int widget_title=2131362405;
  }

  public static final class layout {
    private layout() {}

    public static int music_widget=2131558517;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131689472;

    public static int ic_launcher_round=2131689473;

    public static int play_store_512=2131689474;
  }

  public static final class string {
    private string() {}

    public static int app_name=2131820574;
  }

  public static final class style {
    private style() {}

    public static int Theme_MonoMusic=2131886817;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=2132017152;

    public static int data_extraction_rules=2132017153;

    public static int file_paths=2132017154;

    public static int music_widget_info=2132017159;
  }
}
