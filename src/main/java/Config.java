import javax.microedition.midlet.MIDlet;

/** The game's settings, read from the suite's JAD attributes; a missing attribute keeps its value. */
public class Config {
  public static String forumId = "0";

  public static String userId = "0";

  /** The forum's address (BbsBrowser.baseUrl); null keeps the browser's own. */
  public static String forumUrl;

  /** The service id the forum is sent as spid. */
  public static String spid = "0";

  static void load(MIDlet midlet) {
    forumId = read(midlet, "Forum-Id", forumId);
    userId = read(midlet, "User-Id", userId);
    forumUrl = read(midlet, "Forum-Url", forumUrl);
    spid = read(midlet, "Forum-Spid", spid);
  }

  static String read(MIDlet midlet, String key, String value) {
    String v = midlet.getAppProperty(key);
    // A present attribute is trimmed and taken as it is, so a blank one gives the empty string
    // rather than the default.
    return v == null ? value : v.trim();
  }
}
