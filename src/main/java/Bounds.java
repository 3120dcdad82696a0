/**
 * Holds a box's position, edges, size, depth and SpriteSheet style as public fields, with no logic
 * of its own.
 */
public class Bounds
{
	public int depth;
	public int y;
	public int x;
	public int bottom;
	public int right;
	public int width;
	public int height;
	public int top;
	public SpriteSheet style;
}
