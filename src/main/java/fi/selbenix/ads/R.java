package fi.selbenix.ads;

public final class R {

  public static final class drawable {

    public static int default_dot = 0x7f080096;

    public static int selected_dot = 0x7f080176;

    public static int tab_pager_selector = 0x7f080178;

    private drawable() {
    }
  }

  public static final class string {

    public static int richie_ads_url = 0x7f120152;

    private string() {
    }
  }

  private R() {
    // Prevent instantiation
  }
}
