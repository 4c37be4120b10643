/*
 * Holds integer resource identifiers grouped by resource kind, with one nested holder class per
 * kind (drawable, mipmap, color, style, string, integer, xml), so callers read an id as
 * AppResourceIds.<kind>.<name>.
 */
package live.paca.tv;

public final class AppResourceIds {
  /**
   * The private constructor keeps this holder from being instantiated, and each nested class
   * repeats the pattern.
   */
  private AppResourceIds() {}

  public static final class drawable {
    public static int assets_images_pacalivelogo = 0x7f080055;

    public static int assets_images_pacalivewall = 0x7f080056;

    /**
     * The name ic_launcher also appears under mipmap with a different value, so only the enclosing
     * kind class tells the two ids apart.
     */
    public static int ic_launcher = 0x7f0800c1;

    public static int ic_launcher_background = 0x7f0800c2;

    public static int ic_launcher_foreground = 0x7f0800c3;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f080134;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080135;

    public static int tv_banner = 0x7f080148;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class color {
    public static int paca_accent = 0x7f060245;

    public static int paca_bg = 0x7f060246;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f11000a;

    private style() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001d;

    private string() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0035;

    private integer() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f130000;

    private xml() {}
  }
}
