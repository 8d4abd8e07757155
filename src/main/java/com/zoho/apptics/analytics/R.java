package com.zoho.apptics.analytics;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int reviewConsentBrandingTint = 0x7f0406d5;

    public static final int reviewConsentButtonColor = 0x7f0406d6;
  }

  public static final class drawable {
    private drawable() {}

    public static final int apptics_consent_tick = 0x7f08013c;

    public static final int apptics_sheild = 0x7f08014a;
  }

  public static final class id {
    private id() {}

    public static final int consent_image = 0x7f0b05ad;

    public static final int customizeButton = 0x7f0b069c;

    public static final int desc = 0x7f0b073b;

    public static final int logo_image = 0x7f0b0e84;

    public static final int privacy_image = 0x7f0b135c;

    public static final int title = 0x7f0b1993;
  }

  public static final class layout {
    private layout() {}

    public static final int apptics_review_consent_layout = 0x7f0e00fc;
  }

  public static final class style {
    private style() {}

    public static final int AppticsConsentPopupTheme = 0x7f150022;
  }
}
