package com.zoho.apptics.crosspromotion;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int crossPromoButtonColor = 0x7f04020f;

    public static final int crossPromoButtonTextColor = 0x7f040210;
  }

  public static final class color {
    private color() {}

    public static final int appticsColorAccent = 0x7f0600c3;

    public static final int appticsColorPrimary = 0x7f0600c4;

    public static final int appticsColorPrimaryDark = 0x7f0600c5;

    public static final int appticsPromoAccentColor = 0x7f0600c9;

    public static final int appticsPromoPrimaryColor = 0x7f0600ca;

    public static final int appticsPromoTextColor = 0x7f0600cb;

    public static final int appticsPromoTextHintColor = 0x7f0600cc;

    public static final int apptics_cross_promo_icon_bg = 0x7f0600d1;

    public static final int apptics_green = 0x7f0600d2;

    public static final int apptics_white = 0x7f0600f3;
  }

  public static final class dimen {
    private dimen() {}

    public static final int apptics_cross_promo_action_bt_padding_horizontal = 0x7f070073;

    public static final int apptics_cross_promo_action_bt_padding_vertical = 0x7f070074;

    public static final int apptics_cross_promo_action_bt_text_size = 0x7f070075;

    public static final int apptics_cross_promo_app_category_text_size = 0x7f070076;

    public static final int apptics_cross_promo_app_desc_text_size = 0x7f070077;

    public static final int apptics_cross_promo_app_name_text_size = 0x7f070078;

    public static final int apptics_cross_promo_cataegory_padding = 0x7f070079;

    public static final int apptics_cross_promo_icon_size = 0x7f07007a;
  }

  public static final class drawable {
    private drawable() {}

    public static final int apptics_cross_promotion_button_bg = 0x7f08013d;

    public static final int apptics_cross_promotion_placeholder = 0x7f08013e;
  }

  public static final class id {
    private id() {}

    public static final int action = 0x7f0b0067;

    public static final int app_desc = 0x7f0b01b5;

    public static final int app_icon = 0x7f0b01b6;

    public static final int app_name = 0x7f0b01d2;

    public static final int apps_list = 0x7f0b01f3;

    public static final int background = 0x7f0b02ba;

    public static final int mask = 0x7f0b0f0f;

    public static final int progress = 0x7f0b1391;

    public static final int root_view = 0x7f0b152f;

    public static final int section_title = 0x7f0b1621;

    public static final int status_txt = 0x7f0b17e0;

    public static final int toolbar = 0x7f0b1958;

    public static final int toolbar_back_action = 0x7f0b195a;

    public static final int toolbar_title = 0x7f0b1968;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_apptics_cross_promotion = 0x7f0e0032;

    public static final int layout_apptics_cross_promo_app_item = 0x7f0e02fa;

    public static final int layout_apptics_cross_promo_no_data = 0x7f0e02fb;

    public static final int layout_apptics_cross_promo_title_item = 0x7f0e02fc;
  }

  public static final class string {
    private string() {}

    public static final int apptics_cross_promo_install_app = 0x7f140151;

    public static final int apptics_cross_promo_no_data = 0x7f140152;

    public static final int apptics_cross_promo_no_internet_error = 0x7f140153;

    public static final int apptics_cross_promo_open_app = 0x7f140154;

    public static final int apptics_cross_promo_other_apps = 0x7f140155;

    public static final int apptics_cross_promo_relevant_apps = 0x7f140156;

    public static final int apptics_cross_promo_something_went_wrong = 0x7f140157;

    public static final int apptics_cross_promo_title = 0x7f140158;
  }

  public static final class style {
    private style() {}

    public static final int AppticsCrossPromoStyle = 0x7f150023;
  }
}
