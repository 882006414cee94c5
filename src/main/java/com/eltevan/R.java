package com.eltevan;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bootsplash_background = 2131099683;
    public static int ic_banner_background = 2131099755;
  }

  public static final class drawable {
    private drawable() {}

    public static int bootsplash_logo = 2131230844;
    public static int ic_banner_foreground = 2131230945;
    public static int ic_launcher_background = 2131230957;
    public static int ic_launcher_foreground = 2131230958;
    public static int node_modules_reactnativeblastedimage_assets_imageerror = 2131231156;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon = 2131231157;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask = 2131231158;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon = 2131231159;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon = 2131231160;
    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon = 2131231161;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231162;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231163;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231164;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231165;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231166;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231167;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231168;
    public static int rn_edit_text_material = 2131231186;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131492968;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_banner = 2131755008;
    public static int ic_launcher = 2131755009;
    public static int ic_launcher_round = 2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131886080;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;
    public static int react_native_dev_server_ip = 2131951969;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int BootTheme = 2132017445;
  }
}
