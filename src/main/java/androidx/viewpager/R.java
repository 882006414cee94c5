package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130968631;
    public static int font = 2130969221;
    public static int fontProviderAuthority = 2130969223;
    public static int fontProviderCerts = 2130969224;
    public static int fontProviderFetchStrategy = 2130969226;
    public static int fontProviderFetchTimeout = 2130969227;
    public static int fontProviderPackage = 2130969228;
    public static int fontProviderQuery = 2130969229;
    public static int fontStyle = 2130969231;
    public static int fontVariationSettings = 2130969232;
    public static int fontWeight = 2130969233;
    public static int ttcIndex = 2130970236;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131100634;
    public static int notification_icon_bg_color = 2131100635;
    public static int ripple_material_light = 2131100648;
    public static int secondary_text_default_material_light = 2131100650;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165271;
    public static int compat_button_inset_vertical_material = 2131165272;
    public static int compat_button_padding_horizontal_material = 2131165273;
    public static int compat_button_padding_vertical_material = 2131165274;
    public static int compat_control_corner_material = 2131165275;
    public static int compat_notification_large_icon_max_height = 2131165276;
    public static int compat_notification_large_icon_max_width = 2131165277;
    public static int notification_action_icon_size = 2131166471;
    public static int notification_action_text_size = 2131166472;
    public static int notification_big_circle_margin = 2131166473;
    public static int notification_content_margin_start = 2131166474;
    public static int notification_large_icon_height = 2131166475;
    public static int notification_large_icon_width = 2131166476;
    public static int notification_main_column_padding_top = 2131166477;
    public static int notification_media_narrow_margin = 2131166478;
    public static int notification_right_icon_size = 2131166479;
    public static int notification_right_side_padding_top = 2131166480;
    public static int notification_small_icon_background_padding = 2131166481;
    public static int notification_small_icon_size_as_large = 2131166482;
    public static int notification_subtext_size = 2131166483;
    public static int notification_top_pad = 2131166484;
    public static int notification_top_pad_large_text = 2131166485;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131231169;
    public static int notification_bg = 2131231170;
    public static int notification_bg_low = 2131231171;
    public static int notification_bg_low_normal = 2131231172;
    public static int notification_bg_low_pressed = 2131231173;
    public static int notification_bg_normal = 2131231174;
    public static int notification_bg_normal_pressed = 2131231175;
    public static int notification_icon_background = 2131231176;
    public static int notification_template_icon_bg = 2131231178;
    public static int notification_template_icon_low_bg = 2131231179;
    public static int notification_tile_bg = 2131231180;
    public static int notify_panel_notification_icon_bg = 2131231181;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 2131427405;
    public static int action_divider = 2131427407;
    public static int action_image = 2131427411;
    public static int action_text = 2131427417;
    public static int actions = 2131427418;
    public static int async = 2131427439;
    public static int blocking = 2131427463;
    public static int chronometer = 2131427498;
    public static int forever = 2131427680;
    public static int icon = 2131427729;
    public static int icon_group = 2131427730;
    public static int info = 2131427739;
    public static int italic = 2131427749;
    public static int line1 = 2131427793;
    public static int line3 = 2131427794;
    public static int normal = 2131427896;
    public static int notification_background = 2131427898;
    public static int notification_main_column = 2131427899;
    public static int notification_main_column_container = 2131427900;
    public static int right_icon = 2131427967;
    public static int right_side = 2131427968;
    public static int tag_transition_group = 2131428072;
    public static int tag_unhandled_key_event_manager = 2131428073;
    public static int tag_unhandled_key_listeners = 2131428074;
    public static int text = 2131428076;
    public static int text2 = 2131428077;
    public static int time = 2131428096;
    public static int title = 2131428097;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131492972;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131624118;
    public static int notification_action_tombstone = 2131624119;
    public static int notification_template_custom_big = 2131624126;
    public static int notification_template_icon_group = 2131624127;
    public static int notification_template_part_chronometer = 2131624131;
    public static int notification_template_part_time = 2131624132;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131951988;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2132017685;
    public static int TextAppearance_Compat_Notification_Info = 2132017686;
    public static int TextAppearance_Compat_Notification_Line2 = 2132017688;
    public static int TextAppearance_Compat_Notification_Time = 2132017691;
    public static int TextAppearance_Compat_Notification_Title = 2132017693;
    public static int Widget_Compat_NotificationActionContainer = 2132018159;
    public static int Widget_Compat_NotificationActionText = 2132018160;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_color;
    public static int ColorStateListItem_android_lStar = 2;
    public static int ColorStateListItem_lStar = 4;
    public static int FontFamilyFont_android_font;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int FontFamily_fontProviderAuthority;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFallbackQuery = 2;
    public static int FontFamily_fontProviderFetchStrategy = 3;
    public static int FontFamily_fontProviderFetchTimeout = 4;
    public static int FontFamily_fontProviderPackage = 5;
    public static int FontFamily_fontProviderQuery = 6;
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    public static int GradientColorItem_android_color;
    public static int GradientColorItem_android_offset = 1;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_startColor;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_type = 2;
    public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968631, 2130969412 };
    public static int[] FontFamily = new int[] { 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230 };
    public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969221, 2130969231, 2130969232, 2130969233, 2130970236 };
    public static int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    private styleable() {}
  }
}
