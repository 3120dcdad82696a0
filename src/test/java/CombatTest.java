import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** 开始战斗: skills, shots, damage, knock-back and death, through GameScreen's ticks and keys. */
public class CombatTest {
  static Object player;

  @BeforeClass
  public static void boot() {
    Phone.start();
    player = Phone.get("GameScreen", "player");
    // This is the off-screen target for paint. Painting advances the units' frames, so every tick
    // needs it.
    screen = Phone.call(Phone.call("javax.microedition.lcdui.Image", "createImage", 240, 320),
        "getGraphics");
  }

  @Before
  public void enterTheField() {
    // A test that ends on the field leaves state 3; leave the field so the menu key below enters
    // afresh.
    if (Phone.state() == 3) {
      Phone.call(Phone.game(), "leaveField");
    }
    // Menu entry 2 enters the field, which state 3 confirms.
    Phone.set(Phone.get(Phone.game(), "mainMenu"), "selected", 2);
    Phone.key('5');
    assertEquals(3, Phone.state());
    tick();
    tick();
  }

  static Object screen;

  /** A tick and its paint, as GameScreen's loop runs them (painting advances the units' frames). */
  static void tick() {
    Phone.call(Phone.game(), "tick");
    Phone.call(Phone.game(), "paint", screen);
  }

  static Object unit(int side) {
    // On this field index 1 is the wolf and index 2 is the bandit.
    return ((Vector<?>) Phone.get("GameScreen", "sprites")).elementAt(side);
  }

  static int i(Object o, String field) {
    return ((Number) Phone.get(o, field)).intValue();
  }

  /** Holds 8 until the player stands in the unit's row. */
  static void walkDownToTheRowOf(Object unit) {
    // The key is held rather than tapped, so the walk goes on until it is released.
    Phone.call(Phone.game(), "keyPressed", (int) '8');
    // This only walks down: a unit above the player ends the loop at once.
    while (i(player, "posY") < i(unit, "posY")) {
      tick();
    }
    Phone.call(Phone.game(), "keyReleased", (int) '8');
  }

  @Test
  public void aSkillFightRemovesTheMonsterThatShootsBack() {
    Object bandit = unit(2);
    // down to the bandit's row, then a step right to look at it
    walkDownToTheRowOf(bandit);
    Phone.key('6');
    boolean knocked = false;
    boolean numbers = false;
    boolean shotBack = false;
    // 3000 ticks bound the fight, so a stalled one fails instead of hanging.
    for (int t = 0; t < 3000 && !(Boolean) Phone.get(bandit, "removed"); t++) {
      // Keys only take while the player is idle in both curState and actionState.
      if (i(player, "curState") == 0 && i(player, "actionState") == 0) {
        // close in when the knock-backs have put the bandit out of the skill's reach
        Phone.key(i(bandit, "posX") - i(player, "posX") > 80 ? '6' : '1');
      }
      tick();
      // actionState 50 is the knock-back, a player bar below 200 means the bandit hit back, and
      // effects of kind 2 are the damage numbers.
      knocked |= i(bandit, "actionState") == 50;
      shotBack |= i(player, "barValue") < 200;
      for (Object e : ((Vector<?>) Phone.get("GameScreen", "effects")).toArray()) {
        numbers |= i(e, "kind") == 2;
      }
    }
    assertTrue((Boolean) Phone.get(bandit, "removed"));
    assertTrue(knocked && numbers && shotBack);
    assertEquals(0, i(bandit, "alive"));
    assertEquals(3, Phone.state());
  }

  @Test
  public void theSwingHitsTheBanditNextToThePlayerUntilItLeaves() {
    Object wolf = unit(1);
    Object bandit = unit(2);
    int wolfBar = i(wolf, "barValue");
    int banditBar = i(bandit, "barValue");
    // a swing that reaches nobody hurts nobody
    Phone.key('5');
    for (int t = 0; t < 20; t++) {
      tick();
    }
    assertEquals(banditBar, i(bandit, "barValue"));
    walkDownToTheRowOf(bandit);
    boolean knocked = false;
    for (int t = 0; t < 3000 && !(Boolean) Phone.get(bandit, "removed"); t++) {
      if (i(player, "curState") == 0 && i(player, "actionState") == 0) {
        // Within 30 pixels the swing reaches the bandit; further off, step right.
        Phone.key(i(bandit, "posX") - i(player, "posX") > 30 ? '6' : '5');
      }
      tick();
      knocked |= i(bandit, "actionState") == 50;
    }
    assertTrue(knocked);
    assertTrue((Boolean) Phone.get(bandit, "removed"));
    // The wolf is in another row, and the swings never touch it.
    assertEquals(wolfBar, i(wolf, "barValue"));
  }

  @Test
  public void damageIsPowerLessGuardAndAKnockedBackUnitTakesNoHit() {
    Object game = Phone.game();
    Object wolf = unit(1);
    // player (power 100) on a wolf (defence 50, level 3): guard 5000 / 565 = 8 percent
    assertEquals(92, Phone.call(game, "calcDamage", player, wolf, 0));
    assertEquals(184, Phone.call(game, "calcDamage", player, wolf, 95));
    assertEquals(184, Phone.get(game, "lastDamage"));
    Phone.set(wolf, "attack", 0);
    // An attacker with no attack still deals 1.
    assertEquals(1, Phone.call(game, "calcDamage", wolf, player, 0));
    // a projectile on a wolf that is being thrown back passes through it; it reaches only the
    // wolf's feet, inside the wolf's own box (24 high) but not a box as high as the player's (32)
    Phone.set(wolf, "posX", i(player, "posX") + 30);
    Phone.set(wolf, "posY", i(player, "posY") - 26);
    Phone.set(player, "accuracy", 100);
    Phone.call(player, "setDirection", 4);
    // This throws the wolf back. Clearing actionState below lets the same shot hit it.
    Phone.call(game, "applyAttackEffects", wolf, player, 24);
    int bar = i(wolf, "barValue");
    Object shot = Phone.make("SpriteEffect", (byte) 1, player, 2, game, i(player, "posX"), i(player, "posY"));
    Phone.call(shot, "update");
    assertEquals(bar, i(wolf, "barValue"));
    Phone.set(wolf, "actionState", (byte) 0);
    Phone.call(shot, "update");
    assertTrue(i(wolf, "barValue") < bar);
  }

  /** The wolf's straight shot, from 40 pixels left of the player in its row. */
  static Object shootAtThePlayer(Object wolf) {
    Phone.set(wolf, "posX", i(player, "posX") - 40);
    Phone.set(wolf, "posY", i(player, "posY"));
    Phone.set(wolf, "actionState", (byte) 0);
    Phone.call(wolf, "setDirection", 4);
    Object shot = Phone.make("SpriteEffect", (byte) 0, wolf, 20, Phone.game(), 0, 0);
    ((Vector<Object>) Phone.get("GameScreen", "effects")).addElement(shot);
    return shot;
  }

  @Test
  public void aShotEndsWithItsHitAndABurstWithItsLastShard() {
    Object wolf = unit(1);
    int bar = i(player, "barValue");
    Object shot = shootAtThePlayer(wolf);
    Vector<?> effects = (Vector<?>) Phone.get("GameScreen", "effects");
    // 20 ticks are enough to cover the 40 pixels to the player.
    for (int t = 0; t < 20 && effects.contains(shot); t++) {
      tick();
    }
    assertTrue(i(player, "barValue") < bar);
    assertFalse(effects.contains(shot));
    // a radial burst's shards start a tick apart, and some end in the walls
    Object burst = Phone.make("SpriteEffect", (byte) 0, wolf, 11, Phone.game(), 0, 0);
    // The burst is done only once every shard slot is cleared, and 200 updates bound the wait.
    for (int t = 0; t < 200 && !(Boolean) Phone.get(burst, "done"); t++) {
      Phone.call(burst, "update");
    }
    assertTrue((Boolean) Phone.get(burst, "done"));
    for (Object shard : (Object[]) Phone.get(burst, "particles")) {
      assertNull(shard);
    }
  }

  @Test
  public void castingNeedsEnergyAndThePlayersDeathEndsTheFight() {
    // With 5 energy the cast fails: the player stays idle and no effect appears.
    Phone.set(Phone.game(), "energy", 5);
    Phone.key('1');
    tick();
    assertEquals(0, i(player, "curState"));
    assertTrue(i(Phone.game(), "energy") < 10);
    assertTrue(((Vector<?>) Phone.get("GameScreen", "effects")).isEmpty());
    // a wolf's shot on a player with 1 point left
    Object wolf = unit(1);
    Phone.set(player, "barValue", 1);
    shootAtThePlayer(wolf);
    // actionState 53 is the dying state that the 1-point hit must reach.
    for (int t = 0; t < 20 && i(player, "actionState") != 53; t++) {
      tick();
    }
    assertEquals(53, i(player, "actionState"));
    // State 0 is the menu. Leaving the field also drops the wolf from sprites.
    for (int t = 0; t < 300 && Phone.state() == 3; t++) {
      tick();
    }
    assertEquals(0, Phone.state());
    assertFalse(((Vector<?>) Phone.get("GameScreen", "sprites")).contains(wolf));
  }
}
