package com.galvivo.authv4.provider.hivemembership;

public final class R {
  private R() {
  }

  public static final class id {
    public static final int hive_authv4_close_button = 2131362184;
    public static final int hive_authv4_webview = 2131362185;
    public static final int hive_authv4_webview_spinner = 2131362186;
    public static final int leftCutoutLayout = 2131362297;
    public static final int rightCutoutLayout = 2131362518;
    public static final int topCutoutLayout = 2131362672;

    private id() {
    }
  }

  public static final class layout {
    public static final int hive_authv4_membership_dialog = 2131558480;

    private layout() {
    }
  }
}
