package com.zoho.apptics.appupdates;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int appticsAlertIconColor = 0x7f040050;

    public static final int appticsRemindAndIgnoreActionButtonColor = 0x7f040052;

    public static final int appticsUpdateActionButtonColor = 0x7f04005a;

    public static final int appticsUpdateActionButtonTextColor = 0x7f04005b;
  }

  public static final class color {
    private color() {}

    public static final int apptics_update_icon_color = 0x7f0600f2;
  }

  public static final class drawable {
    private drawable() {}

    public static final int version_alert_box = 0x7f080d1d;

    public static final int version_alert_update_shape = 0x7f080d1e;
  }

  public static final class id {
    private id() {}

    public static final int actions = 0x7f0b00d6;

    public static final int alert_desc = 0x7f0b0156;

    public static final int ignore = 0x7f0b0c31;

    public static final int remind_later = 0x7f0b148c;

    public static final int update = 0x7f0b1a99;

    public static final int version_alert_desc = 0x7f0b1b26;

    public static final int version_alert_icon = 0x7f0b1b27;

    public static final int version_alert_title = 0x7f0b1b28;
  }

  public static final class layout {
    private layout() {}

    public static final int version_alert = 0x7f0e05bc;
  }

  public static final class style {
    private style() {}

    public static final int AppticsInAppUpdatePopupTheme = 0x7f150027;
  }
}
