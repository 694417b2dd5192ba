package to.taldaria.android;

// Generated resource identifiers.

public final class R {

  private R() {}

  // Integer resources.
  public final static class integer {
    public static int react_native_dev_server_port = 0x7f090004;

    private integer() {}
  }

  // String resources.
  public final static class string {
    public static int react_native_dev_server_ip = 0x7f0c0054;

    public static int app_name = 0x7f0c001d;

    private string() {}
  }

  // XML resources.
  public final static class xml {
    public static int network_security_config = 0x7f0f0001;

    private xml() {}
  }
}
