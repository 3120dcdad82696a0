import javax.microedition.midlet.MIDlet;

/** The game's settings, read from the suite's JAD attributes; a missing attribute keeps its value. */
public class Config {
  public static String forumId = "0";

  public static String userId = "0";

  static void load(MIDlet midlet) {
    forumId = read(midlet, "Forum-Id", forumId);
    userId = read(midlet, "User-Id", userId);
  }

  static String read(MIDlet midlet, String key, String value) {
    String v = midlet.getAppProperty(key);
    return v == null ? value : v.trim();
  }
}
