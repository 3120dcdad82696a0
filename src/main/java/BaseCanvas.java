import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas base: paint and the key events are handed on to paintScreen, handleKeyPress
 * and handleKeyRelease, and the screen facts and drawing helpers that every part reads are kept
 * here.
 */
public abstract class BaseCanvas extends Canvas {
  /**
   * The screen width and height are set by GameScreen's constructor from the full-screen canvas.
   */
  public static int SCREEN_X;

  public static int SCREEN_Y;

  public static int screenWidth;

  public static Font font = Font.getDefaultFont();

  /**
   * Seeded from the clock, so each run rolls differently.
   */
  public static Random random = new Random(System.currentTimeMillis());

  public abstract void paintScreen(Graphics g);

  public abstract void handleKeyPress(int keyCode);

  public abstract void handleKeyRelease(int keyCode);

  protected void paint(Graphics g) {
    paintScreen(g);
  }

  public void keyPressed(int keyCode) {
    handleKeyPress(keyCode);
  }

  public void keyReleased(int keyCode) {
    handleKeyRelease(keyCode);
  }

  /**
   * Digits, '*' and '#' keep their codes; the phone's negative codes become UP 1, DOWN 2, LEFT 3,
   * RIGHT 4, FIRE 5, left soft key 6 and right soft key 7. Any other code is returned as it is.
   */
  public static int translateKey(int keyCode) {
    // -1 to -7 become 1 to 7.
    if (keyCode <= -1 && keyCode >= -7) {
      return -keyCode;
    }
    return keyCode;
  }

  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h,
      int transform, int x, int y) {
    // A missing image or an empty region draws nothing.
    if (img == null || w <= 0 || h <= 0) {
      return;
    }
    g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawSprite(Graphics g, Image img, int sx, int sy, int w, int h,
      int transform, int x, int y) {
    drawRegion(g, img, sx, sy, w, h, transform, x, y);
  }

  /** Cuts a sheet into w by h frames, row by row. */
  public static Image[] splitImage(Image img, int w, int h) {
    // w and h must be positive. Example: a 100 by 50 image cut 24 by 16 gives 4 columns, 3 rows
    // and 12 frames; the leftover right and bottom pixels are dropped.
    int cols = img.getWidth() / w;
    int rows = img.getHeight() / h;
    Image[] frames = new Image[cols * rows];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = Image.createImage(img, i % cols * w, i / cols * h, w, h, 0);
    }
    return frames;
  }

  public static Image[] splitFrames(Image img, int w, int h) {
    return splitImage(img, w, h);
  }
}
