/**
 * One animation frame: parallel arrays, one entry per drawn cell, all sized to capacity. As a
 * Bounds it is the frame's body box (height, bottom, right, depth read as x, y, w, h).
 */
public class Particles extends Bounds {
  int capacity;

  int[] imageIndexes;

  int[] cellIndexes;

  int[] transforms;

  int[] offsetsX;

  int[] offsetsY;

  Rect bounds;

  Rect bottomBounds;

  boolean hasHitBox;

  Bounds hitBox;
  
  public Particles(int capacity) {
    this.capacity = capacity;
    this.imageIndexes = new int[this.capacity];
    this.cellIndexes = new int[this.capacity];
    this.transforms = new int[this.capacity];
    this.offsetsX = new int[this.capacity];
    this.offsetsY = new int[this.capacity];

    // Default bounds sit above the origin; the bottom box is larger and offset to surround the top
    // one.
    this.bounds = new Rect(0, -20, 15, 15);
    this.bottomBounds = new Rect(-3, -25, 20, 20);

    this.hasHitBox = false;
  }
}
