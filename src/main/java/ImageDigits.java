/*
 * Draws cells from a sprite sheet cut into fixed-size frames, and draws integers digit by digit
 * from a strip in column 0 where row d holds digit d. Both paths pass the source rectangle to
 * DdzCanvas.drawImageClipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageDigits {
  public Image image;
  
  public int frameColumns;

  public int frameRows;

  public int frameWidth;

  public int frameHeight;

  public ImageDigits(Image image, int frameWidth, int frameHeight) {
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.image = image;
  }

  /**
   * The source origin is frameCol * frameWidth, frameRow * frameHeight; column 2, row 1 with 16 px
   * frames reads from (32, 16).
   */
  public void drawFrame(Graphics g, int screenX, int screenY, int frameCol,
      int frameRow) {
    DdzCanvas.drawImageClipped(
            g, image, screenX, screenY,
            frameCol * frameWidth, frameRow * frameHeight,
            frameWidth, frameHeight);
  }

  public void drawNumber(Graphics g, int n, int maxDigits, int screenX,
      int screenY, int align, boolean stopAfterZero, int gap) {
    // 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, and any other align draws nothing. Right
    // alignment draws the lowest digit first, just left of screenX, then moves left.
    if (align == 24) {
      int left = screenX - frameWidth - gap;
      for (int i = 0; i < maxDigits; i++) {
        int digit = n % 10;
        n = (n - digit) / 10;
        DdzCanvas.drawImageClipped(g, image, left, screenY, 0, digit * frameHeight, frameWidth, frameHeight);
        left = left - frameWidth - gap;
        // Without stopAfterZero, leading zeros fill all maxDigits slots, so 7 with maxDigits 3
        // draws 007.
        if (n == 0 && stopAfterZero) {
          break;
        }
      }
    }

    if (align == 20) {
      int k = 1;
      int digitCount = 1;

      // Counts the digits, e.g. 305 gives 3, so the last digit is drawn first at slot 2 and the
      // number fills slots 0 to 2; 0 still draws one digit.
      while (k <= n / 10) {
        k *= 10;
        digitCount++;
      }

      // Starts at the rightmost slot so the number begins at screenX; 3 digits of width 10 with
      // gap 2 start at screenX + 24.
      int left = screenX + (digitCount - 1) * (frameWidth + gap);

      for (int i = 0; i < digitCount; i++) {
        int digit = n % 10;
        n = (n - digit) / 10;
        DdzCanvas.drawImageClipped(g, image, left, screenY, 0, digit * frameHeight, frameWidth, frameHeight);
        left = left - frameWidth - gap;
        if (n == 0) {
          break;
        }
      }
    }
  }
}
