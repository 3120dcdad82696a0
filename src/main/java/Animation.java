/**
 * One animation file as SpriteSheet.setAnimation takes it: images, their cells, the frames
 * (frameSequences) built from those cells, and the clips that list frames by index.
 */
public class Animation {
  int imageCount;

  /**
   * cellsPerFrame[i] is the cell count of image i, the length of cells[i].
   */
  int[] cellsPerFrame;

  Rect[][] cells;

  int baseOffset;

  Particles[] frameSequences;

  int clipCount;

  IntBuffer[] clips;

  int loopCount;

  int cellMap;

  int frameDelay;
}
