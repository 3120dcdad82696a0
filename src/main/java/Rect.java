/**
 * Plain mutable rectangle; width and height are not checked, so negative sizes are kept as given.
 */
public class Rect {
  int x;

  int y;

  int width;

  int height;

  public Rect() {
  }

  public Rect(int x1, int y1, int width1, int height1) {
    this.x = x1;
    this.y = y1;
    this.width = width1;
    this.height = height1;
  }
}
