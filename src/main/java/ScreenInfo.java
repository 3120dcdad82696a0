import javax.microedition.lcdui.Font;

/** The screen facts that the menus read; GameScreen sets them with BaseCanvas's. */
public class ScreenInfo {
  /**
   * The platform's default font until GameScreen sets its own.
   */
  public static Font font = Font.getDefaultFont();

  /**
   * Both sizes stay 0 until set, as Java's default for static ints.
   */
  public static int screenWidth;

  public static int screenHeight;
}
