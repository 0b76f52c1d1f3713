package fi.selbenix.ads;

public final class R {

  public static final class drawable {

    public static int default_dot = 0x7f080096;

    public static int selected_dot = 0x7f080176;

    public static int tab_pager_selector = 0x7f080178;

    private drawable() {
    }
  }

  private R() {
    // Prevent instantiation
  }
}
