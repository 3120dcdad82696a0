/**
 * Parallel arrays, one entry per particle slot, all sized to capacity.
 */
public class Particles {
  int capacity;

  int[] slots;

  int[] counters;

  int[] limits;

  int[] levels;

  int[] states;

  Rect topBounds;

  Rect bottomBounds;

  boolean done;
  
  public Particles(int capacity) {
    this.capacity = capacity;
    this.slots = new int[this.capacity];
    this.counters = new int[this.capacity];
    this.limits = new int[this.capacity];
    this.levels = new int[this.capacity];
    this.states = new int[this.capacity];

    // Default bounds sit above the origin; the bottom box is larger and offset to surround the top
    // one.
    this.topBounds = new Rect(0, -20, 15, 15);
    this.bottomBounds = new Rect(-3, -25, 20, 20);

    this.done = false;
  }
}
