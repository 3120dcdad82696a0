/*
 * Drives one 斗地主 round from the main menu through reflection on the running game, ticking
 * GameScreen by hand. It waits for bidding, checks the deal, and bids 3 so that seat 0 becomes
 * landlord. Seat 0 then plays its highest single, or passes when that is rejected, until the score
 * page. Last it checks the score split, the purse award on leaving, and that the running scores
 * survive the next entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** 斗地主 from the main menu, played through GameScreen's ticks and keys. */
public class CardGameTest {
  /**
   * State codes compared against the game's currentState and pendingState fields.
   */
  static final int BID = 13, PLAY = 14, SCORE = 9, CONFIRM_PASS = 21;

  @BeforeClass
  public static void boot() {
    Phone.start();
  }

  static Object cards() {
    return Phone.get(Phone.game(), "cards");
  }

  static Object ai() {
    return Phone.get(cards(), "ai");
  }

  static int ddz(String field) {
    return ((Number) Phone.get(cards(), field)).intValue();
  }

  static void tick() {
    Phone.call(Phone.game(), "tick");
  }

  static void press(int key) {
    Phone.key(key);
    tick();
  }

  /**
   * Fails the test after 5000 ticks, so a stuck game ends in an assertion instead of looping
   * forever.
   */
  static void tickUntil(java.util.function.BooleanSupplier condition) {
    for (int t = 0; !condition.getAsBoolean(); t++) {
      assertTrue("ticks ran out", t < 5000);
      tick();
    }
  }

  /**
   * Seat 0 may act only in the play state, with no confirmation pending and with stepCounter back
   * at zero.
   */
  static boolean myTurn() {
    return ddz("currentState") == PLAY && ddz("pendingState") == -1
        && ddz("currentPlayer") == 0 && ddz("stepCounter") == 0;
  }

  @Test
  public void aRoundPlaysToItsScorePageAndTheAwardGoesToThePurse() {
    Phone.key('5');
    assertEquals(1, Phone.state());
    assertTrue((Boolean) Phone.get("GameScreen", "battle"));
    tickUntil(() -> ddz("currentState") == BID);
    int dealt = 0;
    for (byte b : (byte[]) Phone.get(ai(), "encodedHand")) {
      dealt += b != 0 ? 1 : 0;
    }
    assertEquals(17, dealt);
    // the count of cards left is drawn left-aligned: its first digit stands at x itself
    Object img = Phone.call("javax.microedition.lcdui.Image", "createImage", 20, 10);
    Phone.call(Phone.get(cards(), "numIcons"), "drawNumber", Phone.call(img, "getGraphics"), 17,
        2, 0, 0, 20, true, -1);
    int[] pixel = new int[1];
    // Reads the single pixel at x 0, y 5; a non-white value shows that a digit was drawn starting
    // at x.
    Phone.call(img, "getRGB", pixel, 0, 1, 0, 5, 1, 1);
    assertNotEquals(0xFFFFFFFF, pixel[0]);
    press('3');
    tickUntil(() -> ddz("currentState") == PLAY);
    assertEquals(0, ((Number) Phone.get(ai(), "leader")).intValue());
    // The landlord's 17 dealt cards plus the 3 extra cards give 20.
    assertEquals(20, ((byte[]) Phone.get(ai(), "remainingCards"))[0]);
    // the landlord's first lead can't be a pass
    press('5');
    assertEquals("\u73b0\u5728\u4e0d\u80fdpass", Phone.get(cards(), "statusText"));
    // play the highest card as a single; when it can't beat the last play, pass and confirm
    while (ddz("currentState") != SCORE) {
      if (!myTurn()) {
        tick();
        continue;
      }
      press('2');
      press('5');
      // Seat 0 still having the turn with nothing recorded means the play was refused.
      if (myTurn() && ((long[]) Phone.get(ai(), "lastPlayed"))[0] == 0L) {
        assertEquals("\u4e0d\u80fd\u51fa\u6b64\u724c", Phone.get(cards(), "statusText"));
        // 8 moves the cursor to the pass choice and 5 asks to pass; the third 5 confirms it.
        press('8');
        press('5');
        assertEquals(CONFIRM_PASS, ddz("pendingState"));
        press('5');
      }
    }
    int[] delta = (int[]) Phone.get(ai(), "scoreDelta");
    assertEquals(6, Math.abs(delta[0]));
    // A farmer gets minus half the landlord's delta: for example, +6 for the landlord gives −3 for
    // each farmer.
    assertEquals(-delta[0] / 2, delta[1]);
    int[] scores = ((int[]) Phone.get("DoudizhuAi", "scores")).clone();
    assertEquals(10 + delta[0], scores[0]);
    int award = (Integer) Phone.get("DoudizhuAi", "totalScore");
    Phone.key(Phone.SOFT_RIGHT);
    tick();
    assertEquals(0, Phone.state());
    assertFalse((Boolean) Phone.get("GameScreen", "battle"));
    assertNull(cards());
    // A negative award adds nothing to the purse.
    assertEquals(Math.max(0, award), Phone.get(Phone.get("GameScreen", "player"), "spawnCount"));
    // the running scores carry over to the next game
    Phone.key('5');
    assertArrayEquals(scores, (int[]) Phone.get("DoudizhuAi", "scores"));
  }
}
