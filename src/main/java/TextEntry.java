/**
 * Mutable pair of an integer value and its text label.
 */
public class TextEntry{
  public int value;
  
  public String label;
}
