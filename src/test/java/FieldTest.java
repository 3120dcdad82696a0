import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 开始战斗: the map, its units and the player's walk and combo, through GameScreen's ticks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
  static Object player;

  @BeforeClass
  public static void boot() {
    Phone.start();
    // Two 8s move the cursor to the third menu entry, and 5 enters the field.
    Phone.key('8');
    Phone.key('8');
    Phone.key('5');
    player = Phone.get("GameScreen", "player");
  }

  static void tick() {
    Phone.call(Phone.game(), "tick");
  }

  static int p(String field) {
    return ((Number) Phone.get(player, field)).intValue();
  }

  @Test
  public void a_thePlayerWalksIntoAWallAndStops() {
    assertEquals(3, Phone.state());
    assertEquals(5, Phone.get("GameScreen", "gameState2"));
    assertEquals(5, ((java.util.Vector<?>) Phone.get("GameScreen", "sprites")).size());
    // The player starts in tile (3, 2): x at the tile's centre, 56, and y on its last row, 47.
    assertEquals(3 * 16 + 8, p("posX"));
    assertEquals(2 * 16 + 15, p("posY"));
    Phone.call(Phone.game(), "keyPressed", (int) '4');
    for (int t = 0; t < 30; t++) {
      tick();
    }
    // walking left, the player looks left: dirBase 2, clip 1 * 2 + 1
    assertEquals(1, p("curState"));
    assertEquals(3, p("clipIndex"));
    // the wall of column 0 stops the walk on the last free pixel column of tile 1
    assertEquals(16, p("posX"));
    assertEquals(0, Phone.get("GameScreen", "cameraX"));
    Phone.call(Phone.game(), "keyReleased", (int) '4');
    tick();
    tick();
    assertEquals(0, p("curState"));
    // the camera follows to the right
    Phone.call(Phone.game(), "keyPressed", (int) '6');
    for (int t = 0; t < 20; t++) {
      tick();
    }
    Phone.call(Phone.game(), "keyReleased", (int) '6');
    // Past x 96 the camera leaves the map edge and keeps the player at the screen's centre.
    assertTrue(p("posX") >= 16 + 80);
    int screenX = (Integer) Phone.get("GameScreen", "SCREEN_X");
    assertEquals(screenX / 2 - p("posX"), Phone.get("GameScreen", "cameraX"));
  }

  @Test
  public void b_tilesAndSlidesStopAtTheMapsEdgesAndWalls() {
    Object game = Phone.game();
    // The map is 20 by 14 tiles of 16 pixels, 320 by 224. Outside it the index is -1, and the last
    // pixel is in tile 279.
    assertEquals(-1, Phone.call(game, "tileIndex", -1, 0));
    assertEquals(-1, Phone.call(game, "tileIndex", 320, 0));
    assertEquals(-1, Phone.call(game, "tileIndex", 0, 224));
    assertEquals(13 * 20 + 19, Phone.call(game, "tileIndex", 319, 223));
    assertFalse((Boolean) Phone.call(game, "isTileFree", -1));
    // Off the map and tile 0, a wall, both count as blocked.
    assertFalse((Boolean) Phone.call(game, "isTileFree", 0));
    assertTrue((Boolean) Phone.call(game, "isTileFree", 21));
    // a wolf just right of the wall in column 11 slides away from where it faces
    Object wolf = ((java.util.Vector<?>) Phone.get("GameScreen", "sprites")).elementAt(1);
    Phone.set(wolf, "posX", 12 * 16 + 2);
    Phone.set(wolf, "posY", 3 * 16 + 8);
    Phone.set(wolf, "moveSpeed", 4);
    Phone.set(wolf, "dirState", (byte) 2);
    // At x 194, a 4-pixel slide toward the wall would end at 190, inside column 11 (176 to 191);
    // the other way is free.
    assertFalse((Boolean) Phone.call(game, "canMove", wolf));
    Phone.set(wolf, "dirState", (byte) 4);
    assertTrue((Boolean) Phone.call(game, "canMove", wolf));
  }

  /** The states the player goes through for a first 5 and one more 5 in each state of extra. */
  List<Integer> attack(int... extra) {
    List<Integer> seen = new ArrayList<>();
    Phone.key('5');
    // Records each new curState until the player is idle again; 200 ticks bound a combo that never
    // ends.
    for (int t = 0; t < 200 && (seen.isEmpty() || p("curState") != 0); t++) {
      int s = p("curState");
      if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
        seen.add(s);
        for (int e : extra) {
          if (e == s) {
            // One press on entering a state is what chains the next hit.
            Phone.key('5');
          }
        }
      }
      tick();
    }
    seen.add(p("curState"));
    return seen;
  }

  @Test
  public void c_fiveAttacksAndPressedAgainChainsTheCombo() {
    // Without another press the combo ends after its first state, 2.
    assertEquals(List.of(2, 0), attack());
    assertEquals(List.of(2, 3, 0), attack(2));
    assertEquals(List.of(2, 3, 4, 5, 0), attack(2, 3, 4));
    Phone.key(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.state());
  }
}
