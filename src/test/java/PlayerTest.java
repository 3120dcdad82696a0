import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player that the game makes at start from the unit table and its animation. */
public class PlayerTest {
  static Object player;

  @BeforeClass
  public static void boot() {
    Phone.start();
    // Read once: all tests share this player, so direction and state left by one test carry into
    // the next.
    player = Phone.get("GameScreen", "player");
  }

  static int i(String field) {
    // Number covers byte, short and int fields alike.
    return ((Number) Phone.get(player, field)).intValue();
  }

  @Test
  public void statsComeFromTheRecordWithTheFixedValuesOfTypeZero() {
    assertEquals(2, i("kind"));
    assertEquals(1, i("level"));
    assertEquals(20, i("healInterval"));
    assertEquals(60, i("dropChance"));
    assertEquals(3 * 16, i("spriteWidth"));
    assertEquals(200, i("barMax"));
    assertEquals(100, i("attack"));
    assertEquals(100, i("defence"));
    assertEquals(4, i("moveSpeed"));
    assertEquals(1, i("isPlayer"));
    assertEquals("10001", Phone.get(player, "userId"));
    assertSame(player, Phone.get(player, "sprite"));
    assertSame(player, ((java.util.Vector<?>) Phone.get("GameScreen", "sprites")).elementAt(0));
  }

  @Test
  public void clipsFollowStateAndFacingAndEndAsTheirStateSays() {
    // idle loops: the clip of state 0 looking right (dirBase 4) runs to its end and starts again
    Phone.call(player, "setDirection", 4);
    // Twelve updates run past the idle clip's frames (at most 0 to 2), so the frame index must
    // wrap to stay in range.
    for (int t = 0; t < 12; t++) {
      Phone.call(player, "updateUnit");
      assertEquals(0, i("clipIndex"));
      assertTrue(i("clipFrame") <= 2);
    }
    // an attack looking left (dirBase 2) is one-shot: clip 2 * 2 + 1, frames with a hit box in
    // front, then back to idle
    Phone.call(player, "setDirection", 2);
    // setState answers true when it accepts the new state.
    assertTrue((Boolean) Phone.call(player, "setState", (byte) 2));
    Phone.call(player, "updateUnit");
    assertEquals(5, i("clipIndex"));
    Object frame = Phone.get(player, "currentFrames");
    assertTrue((Boolean) Phone.get(frame, "hasHitBox"));
    assertEquals(-28, ((Number) Phone.get(Phone.get(frame, "hitBox"), "height")).intValue());
    assertNotNull(Phone.get(frame, "bounds"));
    int seen = 0;
    // The 40-update cap stops a stuck state from looping forever.
    while (i("curState") == 2 && seen < 40) {
      Phone.call(player, "updateUnit");
      seen++;
    }
    // the one-shot ran through its 4 frames once and handed back to state 0
    assertTrue(seen >= 4 && seen < 40);
    assertEquals(0, i("curState"));
    for (int t = 0; t < 3; t++) {
      Phone.call(player, "updateUnit");
    }
    // By the same rule, idle looking left is clip 0 * 2 + 1.
    assertEquals(1, i("clipIndex"));
    assertFalse((Boolean) Phone.get(Phone.get(player, "currentFrames"), "hasHitBox"));
  }
}
