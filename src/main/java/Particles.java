/**
 * One animation frame: parallel arrays, one entry per drawn cell, all sized to capacity. As a
 * Bounds it is the frame's body box (height, bottom, right, depth read as x, y, w, h).
 */
public class Particles extends Bounds {
  int capacity;

  int[] slots;

  int[] counters;

  int[] limits;

  int[] levels;

  int[] states;

  Rect bounds;

  Rect bottomBounds;

  boolean hasHitBox;

  Bounds hitBox;
  
  public Particles(int capacity) {
    this.capacity = capacity;
    this.slots = new int[this.capacity];
    this.counters = new int[this.capacity];
    this.limits = new int[this.capacity];
    this.levels = new int[this.capacity];
    this.states = new int[this.capacity];

    // Default bounds sit above the origin; the bottom box is larger and offset to surround the top
    // one.
    this.bounds = new Rect(0, -20, 15, 15);
    this.bottomBounds = new Rect(-3, -25, 20, 20);

    this.hasHitBox = false;
  }
}
