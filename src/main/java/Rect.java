/**
 * Plain mutable rectangle of an x, y origin, width and height, all zero by default.
 */
public class Rect {
  int x;

  int y;

  int width;

  int height;

  public Rect() {
  }

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
