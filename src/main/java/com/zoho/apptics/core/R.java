package com.zoho.apptics.core;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int appticsSecondaryTextColor = 0x7f040053;

    public static final int appticsSwitchOffColor = 0x7f040054;

    public static final int appticsSwitchOnColor = 0x7f040055;

    public static final int appticsTextColor = 0x7f040056;

    public static final int appticsToolbarColor = 0x7f040057;

    public static final int appticsToolbarIconColor = 0x7f040058;

    public static final int appticsToolbarTextColor = 0x7f040059;
  }

  public static final class color {
    private color() {}

    public static final int apptics_theme_background = 0x7f0600d4;

    public static final int apptics_theme_error = 0x7f0600d5;

    public static final int apptics_theme_errorContainer = 0x7f0600d6;

    public static final int apptics_theme_inverseOnSurface = 0x7f0600d7;

    public static final int apptics_theme_inversePrimary = 0x7f0600d8;

    public static final int apptics_theme_inverseSurface = 0x7f0600d9;

    public static final int apptics_theme_onBackground = 0x7f0600da;

    public static final int apptics_theme_onError = 0x7f0600db;

    public static final int apptics_theme_onErrorContainer = 0x7f0600dc;

    public static final int apptics_theme_onPrimary = 0x7f0600dd;

    public static final int apptics_theme_onPrimaryContainer = 0x7f0600de;

    public static final int apptics_theme_onSecondary = 0x7f0600df;

    public static final int apptics_theme_onSecondaryContainer = 0x7f0600e0;

    public static final int apptics_theme_onSurface = 0x7f0600e1;

    public static final int apptics_theme_onSurfaceVariant = 0x7f0600e2;

    public static final int apptics_theme_onTertiary = 0x7f0600e3;

    public static final int apptics_theme_onTertiaryContainer = 0x7f0600e4;

    public static final int apptics_theme_outline = 0x7f0600e5;

    public static final int apptics_theme_outlineVariant = 0x7f0600e6;

    public static final int apptics_theme_primary = 0x7f0600e7;

    public static final int apptics_theme_primaryContainer = 0x7f0600e8;

    public static final int apptics_theme_scrim = 0x7f0600e9;

    public static final int apptics_theme_secondary = 0x7f0600ea;

    public static final int apptics_theme_secondaryContainer = 0x7f0600eb;

    public static final int apptics_theme_shadow = 0x7f0600ec;

    public static final int apptics_theme_surface = 0x7f0600ed;

    public static final int apptics_theme_surfaceTint = 0x7f0600ee;

    public static final int apptics_theme_surfaceVariant = 0x7f0600ef;

    public static final int apptics_theme_tertiary = 0x7f0600f0;

    public static final int apptics_theme_tertiaryContainer = 0x7f0600f1;
  }

  public static final class drawable {
    private drawable() {}

    public static final int apptics_ic_back_arrow = 0x7f080141;
  }

  public static final class id {
    private id() {}

    public static final int crash_group = 0x7f0b0614;

    public static final int logs_group = 0x7f0b0e88;

    public static final int root_view = 0x7f0b152f;

    public static final int share_crash_desc = 0x7f0b16c2;

    public static final int share_crash_switch = 0x7f0b16c3;

    public static final int share_crash_title = 0x7f0b16c4;

    public static final int share_email_desc = 0x7f0b16c5;

    public static final int share_email_switch = 0x7f0b16c6;

    public static final int share_email_title = 0x7f0b16c7;

    public static final int share_logs_desc = 0x7f0b16c8;

    public static final int share_logs_switch = 0x7f0b16c9;

    public static final int share_logs_title = 0x7f0b16ca;

    public static final int share_stats_desc = 0x7f0b16d1;

    public static final int share_stats_switch = 0x7f0b16d2;

    public static final int share_stats_title = 0x7f0b16d3;

    public static final int toolbar = 0x7f0b1958;

    public static final int toolbar_back_action = 0x7f0b195a;

    public static final int toolbar_title = 0x7f0b1968;

    public static final int user_stats_group = 0x7f0b1a8f;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_apptics_analytics_settings = 0x7f0e0031;

    public static final int apptics_widget = 0x7f0e00fd;
  }

  public static final class string {
    private string() {}

    public static final int apptics_crash_consent_desc = 0x7f14014c;

    public static final int apptics_crash_consent_opt1 = 0x7f14014d;

    public static final int apptics_crash_consent_opt2 = 0x7f14014e;

    public static final int apptics_crash_consent_opt3 = 0x7f14014f;

    public static final int apptics_crash_consent_title = 0x7f140150;

    public static final int apptics_dialog_no = 0x7f140159;

    public static final int apptics_dialog_yes = 0x7f14015a;

    public static final int apptics_privacy_onboarding_button_title_reviewprivacy = 0x7f14016e;

    public static final int apptics_privacy_onboarding_description = 0x7f14016f;

    public static final int apptics_privacy_onboarding_label = 0x7f140170;

    public static final int apptics_settings_crash_desc = 0x7f140176;

    public static final int apptics_settings_crash_title = 0x7f140177;

    public static final int apptics_settings_email_desc = 0x7f140178;

    public static final int apptics_settings_email_title = 0x7f140179;

    public static final int apptics_settings_logs_desc = 0x7f14017a;

    public static final int apptics_settings_logs_title = 0x7f14017b;

    public static final int apptics_settings_stats_desc = 0x7f14017c;

    public static final int apptics_settings_stats_title = 0x7f14017d;

    public static final int apptics_user_permission_desc = 0x7f140182;

    public static final int apptics_user_permission_opt1 = 0x7f140183;

    public static final int apptics_user_permission_opt2 = 0x7f140184;

    public static final int apptics_user_permission_opt3 = 0x7f140185;

    public static final int apptics_user_permission_title = 0x7f140186;

    public static final int settings_title = 0x7f140ed5;
  }

  public static final class style {
    private style() {}

    public static final int AppticsSettingsTheme = 0x7f150028;

    public static final int AppticsSwitchStyle = 0x7f150029;
  }
}
