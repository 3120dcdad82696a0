/**
 * Fixed-length int array sized at construction, with a zeroed count and a clear dirty flag.
 */
public class IntBuffer {
  int size;

  int[] values;

  int count;
  
  boolean dirty;
  
  public IntBuffer(int length) {
    this.size = length;
    this.values = new int[this.size];
    this.count = 0;
    this.dirty = false;
  }
}
